/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A media resource read from the local store. */
public class StreamResult {
    private final byte[] content;
    private final String contentType;

    StreamResult(byte[] content, String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return content.length;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}
