package com.lansavex.bramelin.mobile.http.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 文本分段，UTF-8编码。
 */
public class StringBody implements ContentBody {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final byte[] content;

    public StringBody(String text) {
        this.content = text.getBytes(UTF_8);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public String getCharset() {
        return UTF_8.name();
    }
}
