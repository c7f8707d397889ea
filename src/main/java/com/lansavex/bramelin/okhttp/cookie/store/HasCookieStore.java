/*
 * Lets an object hand out the CookieStore it holds through a single getter.
 */
package com.lansavex.bramelin.okhttp.cookie.store;

public interface HasCookieStore {
    CookieStore getCookieStore();
}
