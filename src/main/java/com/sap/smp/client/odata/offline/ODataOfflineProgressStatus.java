package com.sap.smp.client.odata.offline;

/**
 * Progress of an open, refresh or flush of an offline store.
 */
public class ODataOfflineProgressStatus {
    /**
     * The operation that is in progress, or DONE when it has ended.
     */
    public enum ProgressState {
        STORE_DOWNLOADING,
        REFRESH,
        FLUSH_REQUEST_QUEUE,
        DONE
    }

    private final ProgressState progressState;
    private final long bytesSent;
    private final long bytesRecv;
    private final long fileSize;

    public ODataOfflineProgressStatus(ProgressState progressState, long bytesSent, long bytesRecv, long fileSize) {
        this.progressState = progressState;
        this.bytesSent = bytesSent;
        this.bytesRecv = bytesRecv;
        this.fileSize = fileSize;
    }

    public ProgressState getProgressState() {
        return progressState;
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
