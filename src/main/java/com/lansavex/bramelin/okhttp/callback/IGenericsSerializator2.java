/*
 * Converts response text into T; implementations signal failures with WSError.
 */
package com.lansavex.bramelin.okhttp.callback;

import com.lansavex.bramelin.mobile.http.facade.WSError;

public interface IGenericsSerializator2<T> {
    T transform(String response) throws WSError;
}
