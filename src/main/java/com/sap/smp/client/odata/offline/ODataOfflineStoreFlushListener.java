package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Listener of a flush of the request queue of an offline store.
 *
 * @deprecated Use {@link AbstractODataOfflineStoreFlushListener}
 */
@Deprecated
public interface ODataOfflineStoreFlushListener {
    void offlineStoreFlushStarted(ODataOfflineStore offlineStore);

    void offlineStoreFlushFinished(ODataOfflineStore offlineStore);

    void offlineStoreFlushSucceeded(ODataOfflineStore offlineStore);

    void offlineStoreFlushFailed(ODataOfflineStore offlineStore, ODataException error);
}
