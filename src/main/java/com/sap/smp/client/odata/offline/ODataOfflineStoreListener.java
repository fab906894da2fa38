package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Listener of the opening of an offline store.
 *
 * @deprecated Use {@link AbstractODataOfflineStoreOpenListener}
 */
@Deprecated
public interface ODataOfflineStoreListener {
    void offlineStoreStateChanged(ODataOfflineStore offlineStore, ODataOfflineStoreState state);

    void offlineStoreOpenFailed(ODataOfflineStore offlineStore, ODataException error);

    void offlineStoreOpenFinished(ODataOfflineStore offlineStore);

    void offlineStoreNotification(ODataOfflineStore offlineStore, ODataOfflineStoreNotification notification);
}
