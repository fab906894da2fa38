package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Abstract listener for store refresh events. Empty default implementations are provided for all
 * the callbacks, so subclasses only override the ones they need.
 */
public abstract class AbstractOfflineStoreRefreshListener {
  /**
   * Called when store refresh started.
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreRefreshStarted(OfflineStore store) {
  }

  /**
   * Called when store refresh is finished.
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreRefreshFinished(OfflineStore store) {
  }

  /**
   * Called when store refresh is succeeded.
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreRefreshSucceeded(OfflineStore store) {
  }

  /**
   * Called when store refresh is failed.
   *
   * @param store The OfflineStore triggering the event.
   * @param e     Exception capturing the reason of the failure.
   */
  public void offlineStoreRefreshFailed(OfflineStore store, OfflineStoreException e) {
  }

  /**
   * Called when the progress of refresh is updated.
   *
   * @param store  The OfflineStore triggering the event.
   * @param status The current progress of the operation.
   */
  public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus status) {
  }
}
