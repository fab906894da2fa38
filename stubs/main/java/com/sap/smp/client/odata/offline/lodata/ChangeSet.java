/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.List;

/** The operations of a batch that succeed or fail together. */
public class ChangeSet {
    final List<RequestSingle> operations = new ArrayList<RequestSingle>();

    public RequestSingle createOperation() {
        RequestSingle operation = new RequestSingle();
        operations.add(operation);
        return operation;
    }
}
