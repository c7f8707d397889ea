package com.bramelin.okhttp.cookie.store;

/**
 * Exposes an object's CookieStore so callers can read or clear its cookies.
 */
public interface HasCookieStore {
    CookieStore getCookieStore();
}
