package com.lansavex.bramelin.mobile.http.core;

/**
 * Chooses how part headers are encoded when a multipart body is written.
 */
public enum HttpMultipartMode {
	/**
     * Uses the strict multipart format defined in RFC 1521: all bytes
     * in headings must be 7-bit US_ASCII bytes.
     */
    STRICT,

    /**
     * Uses the browser compatible multipart format:
     * headings may be attempted to be encoded with a charset (default UTF-8)
     */
    BROWSER_COMPATIBLE 
}
