/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class ResponseBatch {
    private final List<ResponseBatchItem> items;
    private final LODataError error;
    private final int statusCode;

    ResponseBatch(List<ResponseBatchItem> items, LODataError error, int statusCode) {
        this.items = items;
        this.error = error;
        this.statusCode = statusCode;
    }

    /** The error of the whole batch, or null. */
    public LODataError getError() {
        return error;
    }

    public Iterable<ResponseBatchItem> getItems() {
        return items;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void close() {
    }
}
