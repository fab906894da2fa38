package com.sap.smp.client.odata.offline;

/**
 * Notifications given while an offline store is opened: work left over from an earlier session.
 */
public enum ODataOfflineStoreNotification {
    ODataOfflineStorePendingRefresh,
    ODataOfflineStorePendingFlush
}
