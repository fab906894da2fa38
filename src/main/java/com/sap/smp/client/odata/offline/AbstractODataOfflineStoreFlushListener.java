package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * An abstract class for a listener that is notified when an
 * <code>ODataOfflineStore</code> is flushed. You can create a class extending
 * this class and implement the methods according to how you wish your app to
 * respond during the offline store flush process.
 */
public abstract class
AbstractODataOfflineStoreFlushListener
{
    /**
     * Called when the flush has started.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreFlushStarted(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Called when the flush has finished.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreFlushFinished(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Called if the offline store flush succeeds.
     * Note that an unsuccessful flush does not mean the offline
     * store was not opened successfully. It just means the flush
     * failed for some reason. The <code>offlineStoreFlushFailed</code>
     * method is called whenever the offline flush request fails.
     * 
     * @param offlineStore The offline store
     */
    public void
    offlineStoreFlushSucceeded(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Called when the offline store flush operation fails.
     * 
     * @param offlineStore The offline store
     * @param error The error that was encountered while trying to flush the offline store
     */
    public void
    offlineStoreFlushFailed(ODataOfflineStore offlineStore, ODataException error)
    {
    }
	
    /**
     * Called to report the progress of the flush of the offline store.
     * 
     * @param offlineStore The offline store
     * @param progressStatus The progress status of the flush operation
     */
    public void
    offlineStoreProgressUpdate(ODataOfflineStore offlineStore,
                               ODataOfflineProgressStatus progressStatus)
    {
    }

}
