/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public class ProgressStatus {
    private final ProgressState state;
    private final long bytesSent;
    private final long bytesRecv;
    private final long fileSize;

    public ProgressStatus(ProgressState state, long bytesSent, long bytesRecv, long fileSize) {
        this.state = state;
        this.bytesSent = bytesSent;
        this.bytesRecv = bytesRecv;
        this.fileSize = fileSize;
    }

    public ProgressState getProgressState() {
        return state;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesRecv() {
        return bytesRecv;
    }

    public long getFileSize() {
        return fileSize;
    }
}
