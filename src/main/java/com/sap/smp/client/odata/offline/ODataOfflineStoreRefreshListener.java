package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Listener of a refresh of an offline store.
 *
 * @deprecated Use {@link AbstractODataOfflineStoreRefreshListener}
 */
@Deprecated
public interface ODataOfflineStoreRefreshListener {
    void offlineStoreRefreshStarted(ODataOfflineStore offlineStore);

    void offlineStoreRefreshFinished(ODataOfflineStore offlineStore);

    void offlineStoreRefreshSucceeded(ODataOfflineStore offlineStore);

    void offlineStoreRefreshFailed(ODataOfflineStore offlineStore, ODataException error);
}
