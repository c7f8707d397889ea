/*
 * Converts response text into an instance of the given class, for GenericsCallback.
 */
package com.lansavex.bramelin.okhttp.callback;

public interface IGenericsSerializator
{
    <T> T transform(String response,Class<T> classOfT);
}
