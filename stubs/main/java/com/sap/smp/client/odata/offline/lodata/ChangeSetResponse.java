/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

public class ChangeSetResponse {
    private final List<Response> responses;

    ChangeSetResponse(List<Response> responses) {
        this.responses = responses;
    }

    /** The response of each operation; a change set that failed has only the error response. */
    public Iterable<Response> getResponses() {
        return responses;
    }
}
