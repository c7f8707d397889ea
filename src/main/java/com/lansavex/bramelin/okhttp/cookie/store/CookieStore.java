/*
 * Declares a cookie store for OkHttp: add and get cookies per URL, list all cookies, and remove
 * one cookie or all of them.
 */
package com.lansavex.bramelin.okhttp.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {
    void add(HttpUrl uri, List<Cookie> cookie);

    List<Cookie> get(HttpUrl uri);

    List<Cookie> getCookies();

    boolean remove(HttpUrl uri, Cookie cookie);

    boolean removeAll();
}
