package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;

/**
 * Listener told of each queued request that the service refused during a flush.
 */
public interface ODataOfflineStoreRequestErrorListener {
    /**
     * @param offlineStore The ODataOfflineStore
     * @param requestExecution The failed request with the response code of the service
     * @param error The error the service gave
     */
    void offlineStoreRequestFailed(ODataOfflineStore offlineStore, ODataRequestExecution requestExecution, ODataException error);
}
