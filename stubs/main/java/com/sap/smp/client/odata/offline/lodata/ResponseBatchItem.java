/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public class ResponseBatchItem {
    private final Response response;
    private final ChangeSetResponse changeSetResponse;

    ResponseBatchItem(Response response, ChangeSetResponse changeSetResponse) {
        this.response = response;
        this.changeSetResponse = changeSetResponse;
    }

    public BatchItemType getBatchItemType() {
        return response != null ? BatchItemType.SINGLE : BatchItemType.CHANGESET;
    }

    public Response getResponse() {
        return response;
    }

    public ChangeSetResponse getChangeSetResponse() {
        return changeSetResponse;
    }
}
