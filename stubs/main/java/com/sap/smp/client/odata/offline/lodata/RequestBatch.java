/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A batch of query operations (RequestSingle) and change sets (ChangeSet), in order. */
public class RequestBatch {
    final List<Object> items = new ArrayList<Object>();
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public RequestSingle createQueryOperation() {
        RequestSingle operation = new RequestSingle();
        items.add(operation);
        return operation;
    }

    public ChangeSet createChangeSet() {
        ChangeSet changeSet = new ChangeSet();
        items.add(changeSet);
        return changeSet;
    }

    public void setHeader(String name, String value, LODataError error) {
        if (name == null || name.length() == 0) {
            LODataError.set(error, Store.ERR_INVALID_HEADER, "A header needs a name.");
        } else {
            headers.put(name, value);
        }
    }

    public void fini() {
    }
}
