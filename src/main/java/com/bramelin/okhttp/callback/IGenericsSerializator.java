package com.bramelin.okhttp.callback;

/**
 * Converts a response string into an instance of the requested class.
 */
public interface IGenericsSerializator {
	<T> T transform(String response, Class<T> classOfT);
}
