package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Abstract listener for store open events. Empty default implementations are provided for all
 * the callbacks, so subclasses only override the ones they need.
 */
public abstract class AbstractOfflineStoreOpenListener {

  /**
   *  Enumerates notifications sent from the {@link OfflineStore}
   */
  public enum OfflineStoreNotification {
    /**
     * Indicates that a refresh is pending.
     */
    PendingRefresh,

    /**
     * Indicates that a flush is pending.
     */
    PendingFlush,
  }

  /**
   * Enumerates states of an {@link OfflineStore}.
   */
  public enum OfflineStoreState {
    /**
     * Indicates that the OfflineStore is opening.
     */
    Opening,

    /**
     * Indicates that the OfflineStore is initializing.
     */
    Initializing,

    /**
     * Indicates that the OfflineStore is being populated.
     */
    Populating,

    /**
     * Indicates that the OfflineStore is downloading.
     */
    Downloading,

    /**
     * Indicates that the store is opened.
     */
    Open,

    /**
     * Indicates that the store was closed.
     */
    Closed,
  }

  /**
   * Called whenever the state of the OfflineStore instance changes.
   */
  public void offlineStoreStateChanged(OfflineStore store, OfflineStoreState state) {
  }

  /**
   * Called if the open of the OfflineStore fails.
   *
   * @param store the OfflineStore to open.
   * @param e     Exception to capture reason of the failure.
   */
  public void offlineStoreOpenFailed(OfflineStore store, OfflineStoreException e) {
  }

  /**
   * Called when the open of the OfflineStore finished.
   *
   * @param store the OfflineStore that was opened.
   */
  public void offlineStoreOpenFinished(OfflineStore store) {
  }

  /**
   * Called to notify the application of events
   *
   * @param notification The OfflineStoreNotification that triggered this event.
   */
  public void offlineStoreNotification(OfflineStore store, OfflineStoreNotification notification) {
  }

  /**
   * Called when the progress of open is updated.
   *
   * @param store  The OfflineStore triggering the event.
   * @param status The current progress of the operation.
   */
  public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus status) {
  }
}
