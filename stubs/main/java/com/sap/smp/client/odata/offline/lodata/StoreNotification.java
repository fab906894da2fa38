/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

/** Notifications given while a store opens; each has its own bit. */
public enum StoreNotification {
    PENDING_REFRESH(1), PENDING_FLUSH(2);

    private final int value;

    StoreNotification(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
