package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * An abstract class for listeners that provide information when an
 * <code>ODataOfflineStore</code> is opened.
 * By providing an instance of a class that extends this class you can handle
 * various types of callbacks during the opening of the store.
 */
public abstract class
AbstractODataOfflineStoreOpenListener
{
    /**
     * The method called when the offline store changes to a different state.
     * 
     * @param offlineStore The ODataOfflineStore
     * @param state The new state of the offline store
     */
    public void
    offlineStoreStateChanged(ODataOfflineStore offlineStore, ODataOfflineStoreState state)
    {
    }

    /**
     * The method called when an error occurred while opening the offline store.
     * 
     * @param offlineStore The ODataOfflineStore
     * @param error A description of the open failure
     */
    public void
    offlineStoreOpenFailed(ODataOfflineStore offlineStore, ODataException error)
    {
    }

    /**
     * The method called when the opening of the offline store has finished.
     * Do not assume that because opening of your offline store has finished,
     * you can now successfully work with your offline data. You need to first
     * ensure that there was no error, for example by implementing the
     * <code>offlineStoreOpenFailed</code> method.
     * 
     * @param offlineStore The ODataOfflineStore
     */
    public void
    offlineStoreOpenFinished(ODataOfflineStore offlineStore)
    {
    }
	
    /**
     * Used by implementing classes that are interested in notifications that are
     * triggered while the offline store is opening.
     * 
     * @param offlineStore The ODataOfflineStore.
     * @param notification Notification that occurred.
     */
    public void
    offlineStoreNotification(ODataOfflineStore offlineStore,
                             ODataOfflineStoreNotification notification)
    {
    }
	
    /**
     * Called to report the progress while the offline store is opened.
     * 
     * @param offlineStore The ODataOfflineStore
     * @param progressStatus The progress status of the open operation
     */
    public void
    offlineStoreProgressUpdate(ODataOfflineStore offlineStore,
                               ODataOfflineProgressStatus progressStatus)
    {
    }
}
