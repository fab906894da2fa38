/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Told of the states, notifications and progress of an opening store. */
public interface LODataStoreListener extends LODataSyncProgressListener {
    void storeOpenStateChanged(StoreState state);

    void storeNotification(StoreNotification notification);
}
