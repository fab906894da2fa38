/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

public interface LODataSyncProgressListener {
    void updateSyncProgress(ProgressStatus progress);
}
