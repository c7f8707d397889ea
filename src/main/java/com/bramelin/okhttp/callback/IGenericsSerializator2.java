/*
 * Converts a response string into a T, reporting failures as WSError.
 */
package com.bramelin.okhttp.callback;

import com.lansavex.bramelin.mobile.http.facade.WSError;

public interface IGenericsSerializator2<T> {
	 T transform(String response) throws WSError;
}
