/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.io.ByteArrayOutputStream;

/** Writes the media content of a request, chunk by chunk. */
public class StreamWriter {
    private final RequestSingle request;

    StreamWriter(RequestSingle request) {
        this.request = request;
        request.streamPayload = new ByteArrayOutputStream();
    }

    public void writeNextChunk(byte[] buffer, int length) {
        request.streamPayload.write(buffer, 0, length);
    }
}
