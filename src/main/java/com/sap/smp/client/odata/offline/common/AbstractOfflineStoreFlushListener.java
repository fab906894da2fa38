package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.ProgressStatus;

/**
 * Abstract listener for request queue flush events. Empty default implementations are provided
 * for all the callbacks, so subclasses only override the ones they need.
 */
public abstract class AbstractOfflineStoreFlushListener {
  /**
   * Called when request queue upload is started.
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreFlushStarted(OfflineStore store) {
  }

  /**
   * Called when request queue upload is finished (for example, after upload has failed or succeeded).
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreFlushFinished(OfflineStore store) {
  }

  /**
   * Called when request queue upload is succeeded.
   *
   * @param store The OfflineStore triggering the event.
   */
  public void offlineStoreFlushSucceeded(OfflineStore store) {
  }

  /**
   * Called when request queue upload is failed.
   *
   * @param store The OfflineStore triggering the event.
   * @param e     Exception capturing the reason of the failure.
   */
  public void offlineStoreFlushFailed(OfflineStore store, OfflineStoreException e) {
  }

  /**
   * Called when the progress of flush is updated.
   *
   * @param store  The OfflineStore triggering the event.
   * @param status The current progress of the operation.
   */
  public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus status) {
  }
}
