package com.lansavex.bramelin.mobile.http.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * multipart/form-data请求体。
 * <p>
 * STRICT模式下分段头只用US-ASCII，BROWSER_COMPATIBLE模式下分段头（如中文文件名）用指定字符集。
 */
public class MultipartEntity extends AbstractHttpEntity {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final HttpMultipartMode mode;
    private final String boundary;
    private final Charset charset;
    private final List<String> names = new ArrayList<String>();
    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    /**
     * @param boundary 为null时随机生成
     * @param charset 分段头的字符集，为null时用US-ASCII
     */
    public MultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
        this.mode = mode == null ? HttpMultipartMode.STRICT : mode;
        this.boundary = boundary == null ? UUID.randomUUID().toString().replace("-", "") : boundary;
        this.charset = charset == null ? ASCII : charset;
        setContentType("multipart/form-data; boundary=" + this.boundary);
    }

    public void addPart(String name, ContentBody body) {
        names.add(name);
        bodies.add(body);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Charset headerCharset = mode == HttpMultipartMode.BROWSER_COMPATIBLE ? charset : ASCII;
        for (int i = 0; i < bodies.size(); i++) {
            ContentBody body = bodies.get(i);
            StringBuilder header = new StringBuilder();
            header.append("--").append(boundary).append("\r\n");
            header.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
            if (body.getFilename() != null) {
                header.append("; filename=\"").append(body.getFilename()).append('"');
            }
            header.append("\r\n");
            header.append("Content-Type: ").append(body.getMimeType());
            if (body.getCharset() != null) {
                header.append("; charset=").append(body.getCharset());
            }
            header.append("\r\n\r\n");
            out.write(header.toString().getBytes(headerCharset));
            body.writeTo(out);
            out.write("\r\n".getBytes(ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(ASCII));
        out.flush();
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * 先在内存中写出一次得到长度；写出失败时为-1（分块发送）。
     */
    @Override
    public long getContentLength() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            return -1;
        }
        return out.size();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
