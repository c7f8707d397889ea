package com.lansavex.bramelin.mobile.http.core;

/**
 * 分段内容的描述：MIME类型及字符集（无字符集时为null）。
 */
public interface ContentDescriptor {

    String getMimeType();

    String getCharset();

}
