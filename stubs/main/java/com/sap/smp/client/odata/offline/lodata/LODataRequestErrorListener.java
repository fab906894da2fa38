/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Told of each queued request that the service refuses during a flush. */
public interface LODataRequestErrorListener {
    void requestFailed(ModifyRequestFailure failure);
}
