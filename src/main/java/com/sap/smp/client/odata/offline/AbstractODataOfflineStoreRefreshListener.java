package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * An abstract class for a listener that is notified when an
 * <code>ODataOfflineStore</code> is refreshed.
 * You can create a class extending this class and implement
 * the methods according to how you wish your app to respond
 * during the offline store refresh process.
 */
public abstract class
AbstractODataOfflineStoreRefreshListener
{
    /**
     * Called when the refresh operation starts.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreRefreshStarted(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Called when the refresh operation finishes.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreRefreshFinished(ODataOfflineStore offlineStore)
    {
    }

    /**
     * Called when the offline store refresh succeeds.
     * Note that an unsuccessful refresh does not mean the offline
     * store was not opened successfully. It just means the refresh
     * failed for some reason.
     * The <code>offlineStoreRefreshFailed</code> method is called
     * whenever the offline refresh request fails.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreRefreshSucceeded(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Called when the offline store refresh fails.
     * 
     * @param offlineStore The offline store
     * @param error The error that was encountered while trying to refresh the offline store
     */
    public void
    offlineStoreRefreshFailed(ODataOfflineStore offlineStore, ODataException error)
    {
    }
	
    /**
     * Called to report the progress of the refresh of the offline store.
     * 
     * @param offlineStore The offline store
     * @param progressStatus The progress status of the refresh operation
     */
    public void
    offlineStoreProgressUpdate(ODataOfflineStore offlineStore,
                               ODataOfflineProgressStatus progressStatus)
    {
    }

}
