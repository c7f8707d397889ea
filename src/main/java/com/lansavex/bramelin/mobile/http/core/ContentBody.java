/*
 * Body of one multipart part that writes its bytes to a stream and gives a filename.
 */
package com.lansavex.bramelin.mobile.http.core;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

}
