package com.sap.smp.client.odata.offline;

/**
 * The states an offline store passes through while it is opened.
 */
public enum ODataOfflineStoreState {
    ODataOfflineStoreOpening,
    ODataOfflineStoreInitializing,
    ODataOfflineStorePopulating,
    ODataOfflineStoreDownloading,
    ODataOfflineStoreOpen,
    ODataOfflineStoreClosed
}
