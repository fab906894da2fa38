/*
 * Adapts the lower-level OfflineStore to the ODataStoreSync and ODataStoreAsync interfaces,
 * converting options, listeners, requests, responses and progress between the shim types and the
 * lodata types, and turning each OfflineStoreException into an ODataException. Synchronous methods
 * run on the calling thread and hold the store's read lock around lookups and request execution.
 * Every schedule* method starts a new Thread that runs the matching synchronous path and reports
 * only through listeners, because exceptions on those threads are logged, not returned. A store
 * must be opened before requests run: executeRequest checks store status first, and the open step
 * fills the metadata field that later response conversions read. The instance shares four fields
 * across threads: the wrapped store, the metadata, and two listeners.
 */
package com.sap.smp.client.odata.offline;

import android.content.Context;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPayload.Type;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreFlushListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreRefreshListener;
import com.sap.smp.client.odata.offline.common.DefiningRequest;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.MessageCode;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.common.OfflineStoreMediaStream;
import com.sap.smp.client.odata.offline.common.OfflineStoreOptions;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponse.Headers;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.ODataStoreAsync;
import com.sap.smp.client.odata.store.ODataStoreSync;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Offline ODataStore implementation.
 */
public class ODataOfflineStore implements ODataStoreSync, ODataStoreAsync {

	/**
	 * Forwards to the static OfflineStore.globalInit; it needs no instance and touches no field of
	 * this class.
	 */
	public static void globalInit() {
		OfflineStore.globalInit();
	}

	/**
	 * Forwards to the static OfflineStore.globalFini, with no work of its own before or after.
	 */
	public static void globalFini() {
		OfflineStore.globalFini();
	}

	/**
	 * Return the version number of the library.
	 * 
	 * @return The library version string.
	 */
	public static String libraryVersion() {
		// The string comes unchanged from OfflineStore.libraryVersion.
		return OfflineStore.libraryVersion();
	}

	/**
	 * Remove an existing ODataOfflineStore file on the device.
	 * 
	 * @param appContext
	 *            The application context.
	 * @param options
	 *            The options identifying the store to remove.
	 * @throws ODataException
	 */
	public static void removeStore(Context appContext, ODataOfflineStoreOptions options) throws ODataException {
		// The options are first turned into OfflineStoreOptions by the private static convert
		// overload further down, which copies fields and defining requests; an
		// OfflineStoreException from that conversion or from the removal itself is rethrown as an
		// ODataException.
		try {
			OfflineStore.removeStore(appContext, convert(options));
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}
	}

	/**
	 * Maps each lower-level progress state to the shim state of the same name and copies bytes
	 * sent, bytes received and file size unchanged. Any state other than the three named cases
	 * lands in the DONE branch, so with assertions off an unexpected state carrying 10 bytes
	 * received is reported as DONE with 10 bytes received.
	 */
	private static ODataOfflineProgressStatus convert(ProgressStatus progressStatus) {
		ODataOfflineProgressStatus retval = null;
		ProgressState state = progressStatus.getProgressState();

		// Enforced only when assertions are enabled; otherwise an unlisted state falls through to
		// the default branch below.
		assert EnumSet.of(ProgressState.STORE_DOWNLOADING, ProgressState.REFRESH, ProgressState.FLUSH_REQUEST_QUEUE,
				ProgressState.DONE).contains(state) : " Doesn't handle progress state " + state;

		switch (state) {
		case STORE_DOWNLOADING:
			retval = new ODataOfflineProgressStatus(ODataOfflineProgressStatus.ProgressState.STORE_DOWNLOADING,
					progressStatus.getBytesSent(), progressStatus.getBytesRecv(), progressStatus.getFileSize());
			break;
		case REFRESH:
			retval = new ODataOfflineProgressStatus(ODataOfflineProgressStatus.ProgressState.REFRESH,
					progressStatus.getBytesSent(), progressStatus.getBytesRecv(), progressStatus.getFileSize());
			break;
		case FLUSH_REQUEST_QUEUE:
			retval = new ODataOfflineProgressStatus(ODataOfflineProgressStatus.ProgressState.FLUSH_REQUEST_QUEUE,
					progressStatus.getBytesSent(), progressStatus.getBytesRecv(), progressStatus.getFileSize());
			break;
		case DONE:
		default:
			retval = new ODataOfflineProgressStatus(ODataOfflineProgressStatus.ProgressState.DONE,
					progressStatus.getBytesSent(), progressStatus.getBytesRecv(), progressStatus.getFileSize());
		}

		return retval;
	}

	/**
	 * Only creates the wrapped store; nothing is opened yet, and the metadata field stays null
	 * until an open method stores it.
	 */
	public ODataOfflineStore(Context appContext) {
		this.offlineStore = new OfflineStore(appContext);
	}

	/**
	 * @deprecated Use scheduleOpenStore(ODataOfflineStoreOptions options,
	 *             AbstractODataOfflineStoreOpenListener openListener)
	 */
	@Deprecated
	public void openStoreAsync(ODataOfflineStoreOptions options) throws ODataException {
		// This legacy path reports only through the listener set with setOfflineStoreListener, so
		// a missing listener is rejected on the caller's thread before any worker thread starts.
		if (offlineStoreListener == null) {
			throw ODataOfflineException.createWithCode(ErrorCode.JAVA_SHIM_MISSING_STORE_DELEGATE);
		}

		// The adapter reads the offlineStoreListener field each time a callback fires, so a later
		// setOfflineStoreListener call changes where callbacks from an open already in progress
		// are delivered.
		AbstractODataOfflineStoreOpenListener asyncOpenListener = new AbstractODataOfflineStoreOpenListener() {
			@Override
			public void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState state) {
				offlineStoreListener.offlineStoreStateChanged(store, state);
			}

			@Override
			public void offlineStoreOpenFailed(ODataOfflineStore store, ODataException error) {
				offlineStoreListener.offlineStoreOpenFailed(store, error);
			}

			@Override
			public void offlineStoreOpenFinished(ODataOfflineStore store) {
				offlineStoreListener.offlineStoreOpenFinished(store);
			}

			@Override
			public void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification) {
				offlineStoreListener.offlineStoreNotification(store, notification);
			}
		};

		// The open runs on its own thread; an ODataException thrown there is logged by
		// OpenStoreWithOptionsThread and never reaches this caller.
		Thread executeOpen = new OpenStoreWithOptionsThread(options, asyncOpenListener);
		executeOpen.start();
	}

	/**
	 * @deprecated Use openStore() or scheduleOpenStore()
	 */
	@Deprecated
	public void openStoreSync(ODataOfflineStoreOptions options) throws ODataException {
		// Stays null when no legacy listener is set, in which case openStoreWithListener runs with
		// no state, finish or failure callbacks at all.
		AbstractODataOfflineStoreOpenListener openListenerForOpenStore = null;

		if (offlineStoreListener != null) {
			openListenerForOpenStore = new AbstractODataOfflineStoreOpenListener() {
				@Override
				public void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState state) {
					offlineStoreListener.offlineStoreStateChanged(store, state);
				}

				@Override
				public void offlineStoreOpenFailed(ODataOfflineStore store, ODataException error) {
					offlineStoreListener.offlineStoreOpenFailed(store, error);
				}

				@Override
				public void offlineStoreOpenFinished(ODataOfflineStore store) {
					offlineStoreListener.offlineStoreOpenFinished(store);
				}

				@Override
				public void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification) {
					offlineStoreListener.offlineStoreNotification(store, notification);
				}
			};
		}

		// Runs on the calling thread, so a failure is thrown straight back to this caller, unlike
		// openStoreAsync.
		this.openStoreWithListener(options, openListenerForOpenStore);
	}

	/**
	 * Open a local store on the calling thread.
	 * 
	 * @see AbstractODataOfflineStoreOpenListener
	 * 
	 * @param options
	 *            The options for connecting to the remote server/ODATA server
	 *            and opening the local store.
	 */
	public void openStore(ODataOfflineStoreOptions options) throws ODataException {
		// A null listener means no callbacks, including the Open state report that
		// openStoreWithListener sends from its finally block.
		this.openStoreWithListener(options, null);
	}

	/**
	 * Returns as soon as the thread starts; the listener is the only channel for the outcome,
	 * because exceptions on the worker thread are only logged.
	 */
	public void scheduleOpenStore(ODataOfflineStoreOptions options,
			AbstractODataOfflineStoreOpenListener asyncOpenListener) throws ODataException {
		Thread executeOpen = new OpenStoreWithOptionsThread(options, asyncOpenListener);
		executeOpen.start();
	}

	/**
	 * Opens the wrapped store, then builds shim metadata from the store's EDM and metadata XML and
	 * keeps it in the metadata field that response conversion reads. When the XML is null the
	 * field keeps whatever value it had. With a listener, the finally block reports the Open state
	 * only if the status check passes and then always calls offlineStoreOpenFinished, so the
	 * finish callback fires after a failed open too.
	 */
	public void openStoreWithListener(ODataOfflineStoreOptions options, AbstractODataOfflineStoreOpenListener openListener)
			throws ODataException {
		try {
			AbstractOfflineStoreOpenListenerImpl openListenerImpl = null;
			// The lower-level listener is built only when the caller gave one; it translates
			// states, notifications, errors and progress into shim types and passes this wrapper
			// as the store.
			if (openListener != null) {
				openListenerImpl = new AbstractOfflineStoreOpenListenerImpl(this, openListener);
			}

			this.offlineStore.openStoreWithListener(convert(options), openListenerImpl);

			// Read after the open call, which has to return normally for control to get here.
			String metadataXML = this.offlineStore.getMetadata();
			if (metadataXML != null) {
				try {
					this.metadata = ODataOfflineShimConverter.convertToShimMetadata(this.offlineStore.getEdm(),
							metadataXML);
				} catch (OfflineStoreException e) {
					// A metadata conversion failure is reported to the listener here and then
					// thrown to the caller as the same exception object.
					ODataException e2 = ODataOfflineException.createWithOfflineStoreException(e);
					if (openListener != null) {
						openListener.offlineStoreOpenFailed(this, e2);
					}

					throw e2;
				}
			}

		} catch (OfflineStoreException e) {
			// Wraps an OfflineStoreException from the open call or from getMetadata; unlike the
			// conversion path above, no offlineStoreOpenFailed call is made from this catch.
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			// Runs on success and on failure alike whenever a listener was passed in.
			if (openListener != null) {
				try {
					// Throws when the store is not usable, and the empty catch then skips the Open
					// report. This pairs with AbstractOfflineStoreOpenListenerImpl, whose Open
					// case returns without forwarding, so the listener hears Open only from here.
					this.offlineStore.checkOfflineStoreStatus();
					openListener.offlineStoreStateChanged(this, ODataOfflineStoreState.ODataOfflineStoreOpen);
				} catch (OfflineStoreException e) {
				}

				// Called even after a failed open, so it marks the end of the attempt rather than
				// success.
				openListener.offlineStoreOpenFinished(this);
			}
		}
	}

	/**
	 * Close an open store and release the underlying offline store.
	 */
	public void closeStore() throws ODataException {
		// Closes the wrapped store and then calls fini on it, in that order; if closeStore throws,
		// fini is skipped and the failure is rethrown wrapped.
		try {
			this.offlineStore.closeStore();
			this.offlineStore.fini();
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}
	}

	/**
	 * Mark a request as returning a stream. This is used by the Flush process
	 * to determine if getting a stream response is possible. If a stream must
	 * be returned during a Flush then this should have been registered with the
	 * store.
	 * 
	 * @param requestURI
	 *            The request URI part.
	 * @param entityType
	 *            The type of the stream entity, e.g. Customers
	 */
	public void registerStreamRequest(String requestURI, String entityType) throws ODataException {
		try {
			// The lower-level call takes the entity type first and the URI second, the reverse of
			// this method's parameter order.
			this.offlineStore.registerStreamRequest(entityType, requestURI);
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}
	}

	/**
	 * Remove a stream request registered with RegisterStreamRequest.
	 * 
	 * @param requestURI
	 *            The URI to remove.
	 */
	public void unregisterStreamRequest(String requestURI) throws ODataException {
		try {
			// Removes the registration by URI alone; the entity type given at registration is not
			// needed.
			this.offlineStore.unregisterStreamRequest(requestURI);
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}
	}

	/**
	 * Download the contents of the server for the entire store.
	 */
	public void refresh() throws ODataException {
		// Chains through refresh(String) to refreshWithListener(null, null): the whole store, no
		// callbacks, on the calling thread.
		this.refresh(null);
	}

	/**
	 * Download the contents of the server for the subset of the offline store
	 * indicated by entitySet.
	 * 
	 * @param entitySet
	 *            The subset to download, or null to refresh the entire store.
	 */
	public void refresh(String entitySet) throws ODataException {
		this.refreshWithListener(entitySet, null);
	}

	/**
	 * Download the contents of the server for the entire store.
	 * 
	 * @param source
	 *            The listener which will be called at various stages of the
	 *            refresh.
	 * @see AbstractODataOfflineStoreRefreshListener
	 */
	public void refreshWithListener(AbstractODataOfflineStoreRefreshListener source) throws ODataException {
		// A null entity set asks for the whole store.
		this.refreshWithListener(null, source);
	}

	/**
	 * Download the contents of the server for the subset of the offline store
	 * indicated by entitySet.
	 * 
	 * @param entitySet
	 *            The subset to download, or null to refresh the entire store.
	 * @param localListener
	 *            The listener which will be called at various stages of the
	 *            refresh.
	 * @see AbstractODataOfflineStoreRefreshListener
	 */
	public void refreshWithListener(String entitySet, final AbstractODataOfflineStoreRefreshListener localListener)
			throws ODataException {
		try {
			// Stays null without a caller listener, and the lower-level refresh then runs with no
			// callbacks.
			AbstractOfflineStoreRefreshListener localListenerImpl = null;

			if (localListener != null) {
				// Adapter that replaces the OfflineStore argument of each callback with this
				// wrapper and converts errors and progress into shim types before forwarding.
				localListenerImpl = new AbstractOfflineStoreRefreshListener() {
					@Override
					public void offlineStoreRefreshStarted(OfflineStore store) {
						localListener.offlineStoreRefreshStarted(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreRefreshFinished(OfflineStore store) {
						localListener.offlineStoreRefreshFinished(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreRefreshSucceeded(OfflineStore store) {
						localListener.offlineStoreRefreshSucceeded(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreRefreshFailed(OfflineStore store, OfflineStoreException error) {
						// Enforced only with assertions on; a null error would be handed to
						// createWithOfflineStoreException as is.
						assert error != null : "NULL OfflineStoreException exception";
						ODataException e = ODataOfflineException.createWithOfflineStoreException(error);
						localListener.offlineStoreRefreshFailed(ODataOfflineStore.this, e);
					}

					@Override
					public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus newStatus) {
						// Progress goes through convert(ProgressStatus), so an unlisted state is
						// reported as DONE when assertions are off.
						localListener.offlineStoreProgressUpdate(ODataOfflineStore.this, convert(newStatus));
					}
				};
			}

			// Runs on the calling thread; any failure the lower-level store throws is rethrown
			// below as an ODataException.
			this.offlineStore.refreshWithListener(entitySet, localListenerImpl);

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}

	}

	/**
	 * Worker for both scheduleFlushQueuedRequests overloads; it runs the synchronous flush on this
	 * thread, and an ODataException thrown by it is only logged, so the caller learns of failures
	 * only through the listener's callbacks.
	 */
	private class ExecuteFlushQueuedRequestsThread extends Thread {
		private AbstractODataOfflineStoreFlushListener listener;

		public ExecuteFlushQueuedRequestsThread(AbstractODataOfflineStoreFlushListener localListener) {
			this.listener = localListener;
		}

		public void run() {
			try {
				// Calls the enclosing instance's synchronous flush, so a null listener here means
				// a flush with no callbacks.
				flushQueuedRequestsWithListener(listener);
			} catch (ODataException e) {
				OfflineStoreLogger.logError(e);
			}
		}
	}
	
	/**
	 * Worker for the scheduleRefresh overloads; it runs the synchronous refresh with the captured
	 * subset and listener, and a thrown ODataException is only logged.
	 */
	private class ExecuteRefreshThread extends Thread {
		private final String subset;
		private final AbstractODataOfflineStoreRefreshListener listener;

		public ExecuteRefreshThread(String subset, AbstractODataOfflineStoreRefreshListener localListener) {
			this.subset = subset;
			this.listener = localListener;
		}

		public void run() {
			try {
				// A null subset refreshes the whole store, the same as the synchronous overloads.
				refreshWithListener(this.subset, this.listener);
			} catch (ODataException e) {
				OfflineStoreLogger.logError(e);
			}
		}
	}

	/**
	 * Worker for openStoreAsync and scheduleOpenStore; it runs openStoreWithListener on this
	 * thread and logs any ODataException instead of passing it on.
	 */
	private class OpenStoreWithOptionsThread extends Thread {
		private ODataOfflineStoreOptions options;
		private AbstractODataOfflineStoreOpenListener storeOpenListener;

		public OpenStoreWithOptionsThread(ODataOfflineStoreOptions options,
				AbstractODataOfflineStoreOpenListener storeOpenListener) {
			this.options = options;
			this.storeOpenListener = storeOpenListener;
		}

		public void run() {
			try {
				openStoreWithListener(options, storeOpenListener);
			} catch (ODataException odataException) {
				OfflineStoreLogger.logError(odataException);
			}
		}
	}

	/**
	 * Translates lower-level open callbacks into the shim listener's types and passes the wrapper
	 * instead of the OfflineStore argument. Being static, it keeps the wrapper in its own
	 * offlineStore field.
	 */
	private static class AbstractOfflineStoreOpenListenerImpl extends AbstractOfflineStoreOpenListener {
		private ODataOfflineStore offlineStore;
		private AbstractODataOfflineStoreOpenListener localListener;

		public AbstractOfflineStoreOpenListenerImpl(ODataOfflineStore offlineStore,
				AbstractODataOfflineStoreOpenListener localListener) {
			this.offlineStore = offlineStore;
			this.localListener = localListener;
		}

		@Override
		public void offlineStoreStateChanged(OfflineStore store, OfflineStoreState state) {
			// This default is what gets reported if an unexpected state reaches the switch with
			// assertions off: the listener sees Closed.
			ODataOfflineStoreState retvalState = ODataOfflineStoreState.ODataOfflineStoreClosed;

			switch (state) {
			case Opening:
				retvalState = ODataOfflineStoreState.ODataOfflineStoreOpening;
				break;
			case Initializing:
				retvalState = ODataOfflineStoreState.ODataOfflineStoreInitializing;
				break;
			case Populating:
				retvalState = ODataOfflineStoreState.ODataOfflineStorePopulating;
				break;
			case Downloading:
				retvalState = ODataOfflineStoreState.ODataOfflineStoreDownloading;
				break;
			case Open:
				retvalState = ODataOfflineStoreState.ODataOfflineStoreOpen;
				// Returning skips the forwarding call at the end, so Open is not reported from
				// here; openStoreWithListener reports it once its status check passes, and the
				// listener sees it only once.
				return;
			case Closed:
				retvalState = ODataOfflineStoreState.ODataOfflineStoreClosed;
				break;
			default:
				assert false;
			}

			localListener.offlineStoreStateChanged(offlineStore, retvalState);
		}

		@Override
		public void offlineStoreOpenFailed(OfflineStore store, OfflineStoreException error) {
			assert error != null : "NULL exception error";
			ODataException retvalError = ODataOfflineException.createWithOfflineStoreException(error);
			localListener.offlineStoreOpenFailed(offlineStore, retvalError);
		}

		@Override
		public void offlineStoreNotification(OfflineStore store, OfflineStoreNotification notification) {
			// Unknown notifications fall back to PendingRefresh when assertions are off.
			ODataOfflineStoreNotification retvalNotification = ODataOfflineStoreNotification.ODataOfflineStorePendingRefresh;

			switch (notification) {
			case PendingFlush:
				retvalNotification = ODataOfflineStoreNotification.ODataOfflineStorePendingFlush;
				break;
			case PendingRefresh:
				retvalNotification = ODataOfflineStoreNotification.ODataOfflineStorePendingRefresh;
				break;
			default:
				assert false;
			}
			localListener.offlineStoreNotification(offlineStore, retvalNotification);
		}

		@Override
		public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus newStatus) {
			// Uses the same convert(ProgressStatus) mapping as the refresh and flush adapters.
			localListener.offlineStoreProgressUpdate(this.offlineStore, convert(newStatus));
		}
	}

	/**
	 * Flush any outstanding changes of the store to the server.
	 */
	public void flushQueuedRequests() throws ODataException {
		// Runs on the calling thread with no callbacks.
		this.flushQueuedRequestsWithListener((AbstractODataOfflineStoreFlushListener) null);
	}

	/**
	 * Flush any outstanding changes of the store to the server.
	 * 
	 * @param source
	 *            The listener which will be called at various stages of the
	 *            flush.
	 * @see AbstractODataOfflineStoreFlushListener
	 */
	public void flushQueuedRequestsWithListener(AbstractODataOfflineStoreFlushListener source) throws ODataException {
		try {
			AbstractOfflineStoreFlushListener localListenerImpl = null;

			if (source != null) {
				// Copied into a final local so the anonymous adapter below can capture it.
				final AbstractODataOfflineStoreFlushListener localListener = source;
				// Adapter that replaces the OfflineStore argument with this wrapper and converts
				// errors and progress before forwarding each flush callback.
				localListenerImpl = new AbstractOfflineStoreFlushListener() {

					@Override
					public void offlineStoreFlushStarted(OfflineStore store) {
						localListener.offlineStoreFlushStarted(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreFlushFinished(OfflineStore store) {
						localListener.offlineStoreFlushFinished(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreFlushSucceeded(OfflineStore store) {
						localListener.offlineStoreFlushSucceeded(ODataOfflineStore.this);
					}

					@Override
					public void offlineStoreFlushFailed(OfflineStore store, OfflineStoreException error) {
						// Enforced only with assertions on; a null error would be handed to
						// createWithOfflineStoreException as is.
						assert error != null : "NULL OfflineStoreException exception.";

						ODataException e = ODataOfflineException.createWithOfflineStoreException(error);
						localListener.offlineStoreFlushFailed(ODataOfflineStore.this, e);
					}

					@Override
					public void offlineStoreProgressUpdate(OfflineStore store, ProgressStatus newStatus) {
						localListener.offlineStoreProgressUpdate(ODataOfflineStore.this, convert(newStatus));
					}

				};
			}

			// Runs on the calling thread; a failure thrown by the lower-level flush is rethrown
			// below as an ODataException.
			this.offlineStore.flushQueuedRequestsWithListener(localListenerImpl);

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}
	}

	/**
	 * @deprecated Use scheduleRefresh(AbstractODataOfflineStoreRefreshListener)
	 */
	@Deprecated
	public void scheduleRefresh(ODataOfflineStoreRefreshListener tmpListener) throws ODataException {
		// Forwards with a null entity set, so the whole store is refreshed.
		this.scheduleRefresh(null, tmpListener);
	}

	/**
	 * @deprecated Use scheduleRefresh(String,
	 *             AbstractODataOfflineStoreRefreshListener)
	 */
	@Deprecated
	public void scheduleRefresh(String requestURI, final ODataOfflineStoreRefreshListener tmpListener)
			throws ODataException {
		// The adapter overrides only four callbacks, so progress updates go to the base class's
		// own offlineStoreProgressUpdate.
		AbstractODataOfflineStoreRefreshListener asyncRefreshListener = null;

		if (tmpListener != null) {
			asyncRefreshListener = new AbstractODataOfflineStoreRefreshListener() {
				@Override
				public void offlineStoreRefreshStarted(ODataOfflineStore store) {
					tmpListener.offlineStoreRefreshStarted(store);
				}

				@Override
				public void offlineStoreRefreshFinished(ODataOfflineStore store) {
					tmpListener.offlineStoreRefreshFinished(store);
				}

				@Override
				public void offlineStoreRefreshSucceeded(ODataOfflineStore store) {
					tmpListener.offlineStoreRefreshSucceeded(store);
				}

				@Override
				public void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException error) {
					tmpListener.offlineStoreRefreshFailed(store, error);
				}
			};
		}

		// The value is handed to ExecuteRefreshThread in the subset slot, the same slot entitySet
		// fills in the newer overload.
		Thread executeRefresh = new ExecuteRefreshThread(requestURI, asyncRefreshListener);
		executeRefresh.start();
	}

	/**
	 * Download the contents of the server on a new thread.
	 */
	public void scheduleRefresh(AbstractODataOfflineStoreRefreshListener source) throws ODataException {
		// Forwards with a null entity set, so the whole store is refreshed on the new thread.
		this.scheduleRefresh(null, source);
	}

	/**
	 * Download the contents of the server for the subset of the offline store
	 * indicated by entitySet on a new thread.
	 * 
	 * @param entitySet
	 *            The subset to download, or null to refresh the entire store.
	 * @param localListener
	 *            The listener which will be called at various stages of the
	 *            process taking place on the worker thread.
	 * @see AbstractODataOfflineStoreRefreshListener
	 */
	public void scheduleRefresh(String entitySet, AbstractODataOfflineStoreRefreshListener localListener)
			throws ODataException {
		// Returns once the thread starts; exceptions on it are logged, not thrown to this caller.
		Thread executeRefresh = new ExecuteRefreshThread(entitySet, localListener);
		executeRefresh.start();
	}

	/**
	 * @deprecated Use
	 *             scheduleFlushQueuedRequests(AbstractODataOfflineStoreFlushListener)
	 */
	@Deprecated
	public void scheduleFlushQueuedRequests(final ODataOfflineStoreFlushListener listener) throws ODataException {
		// As with the refresh adapter, only four callbacks are overridden, so progress updates go
		// to the base class's own offlineStoreProgressUpdate.
		AbstractODataOfflineStoreFlushListener tmpListener = null;

		if (listener != null) {
			tmpListener = new AbstractODataOfflineStoreFlushListener() {
				@Override
				public void offlineStoreFlushStarted(ODataOfflineStore store) {
					listener.offlineStoreFlushStarted(store);
				}

				@Override
				public void offlineStoreFlushFinished(ODataOfflineStore store) {
					listener.offlineStoreFlushFinished(store);
				}

				@Override
				public void offlineStoreFlushSucceeded(ODataOfflineStore store) {
					listener.offlineStoreFlushSucceeded(store);
				}

				@Override
				public void offlineStoreFlushFailed(ODataOfflineStore store, ODataException error) {
					listener.offlineStoreFlushFailed(store, error);
				}
			};
		}

		// A null legacy listener leaves tmpListener null, which gives a flush with no callbacks.
		Thread executeRefresh = new ExecuteFlushQueuedRequestsThread(tmpListener);
		executeRefresh.start();
	}

	/**
	 * Flush any outstanding changes of the store to the server.
	 * The operation is asynchronous with respect to the calling thread.
	 */
	public void scheduleFlushQueuedRequests(AbstractODataOfflineStoreFlushListener localListener) throws ODataException {
		// Returns once the thread starts; an exception from the flush is only logged by the
		// worker.
		Thread executeRefresh = new ExecuteFlushQueuedRequestsThread(localListener);
		executeRefresh.start();
	}

	/**
	 * Set the listener for open operations and notifications.
	 * 
	 * @deprecated Use Open Store delegate (scheduleOpenStore)
	 * @param offlineStoreListener
	 */
	@Deprecated
	public void setOfflineStoreListener(ODataOfflineStoreListener offlineStoreListener) {
		// Read each time a legacy open adapter fires, and required by openStoreAsync.
		this.offlineStoreListener = offlineStoreListener;
	}

	/**
	 * Get the listener for open operations and notifications.
	 * 
	 * @deprecated Use Open Store delegate (scheduleOpenStore)
	 */
	@Deprecated
	public ODataOfflineStoreListener getOfflineStoreListener() {
		return offlineStoreListener;
	}

	/**
	 * Set a listener that is informed when a modification request fails.
	 * 
	 * @param offlineStoreRequestErrorListener
	 */
	public void setRequestErrorListener(ODataOfflineStoreRequestErrorListener offlineStoreRequestErrorListener) {
		// The field keeps the caller's listener, while the lower-level store gets a new
		// LODataRequestErrorListenerImpl that reads this field when a failure arrives. Passing
		// null clears both, so no failure can reach a null field through that adapter.
		this.offlineStoreRequestErrorListener = offlineStoreRequestErrorListener;

		if (offlineStoreRequestErrorListener == null) {
			this.offlineStore.setRequestErrorListener(null);
		} else {
			this.offlineStore.setRequestErrorListener(new LODataRequestErrorListenerImpl(this));
		}

	}

	/**
	 * @see #setRequestErrorListener(ODataOfflineStoreRequestErrorListener)
	 */
	public ODataOfflineStoreRequestErrorListener getRequestErrorListener() {
		return this.offlineStoreRequestErrorListener;
	}

	/**
	 * Builds a Read request with no payload, passing customHeaders through setOptions and leaving
	 * the etag, content ID and custom tag unset. Every executeRead* and scheduleRead* method uses
	 * it, so all read kinds share one request shape and differ only in resource path.
	 */
	private ODataRequestParamSingleDefaultImpl commonCreateRead(Map<String, String> customHeaders, String resourcePath) {
		ODataRequestParamSingleDefaultImpl requestImpl = new ODataRequestParamSingleDefaultImpl();

		requestImpl.setMode(ODataRequestParamSingle.Mode.Read);
		requestImpl.setResourcePath(resourcePath);
		requestImpl.setPayload(null);
		requestImpl.setOptions(customHeaders);

		return requestImpl;
	}

	@Override
	public ODataEntity allocateProperties(ODataEntity entity, ODataStore.PropMode propMode) throws ODataException {

		OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.ALLOCATING_PROPERTIES,
				entity == null ? "null" : entity.getEntityType());
		if (entity == null)
			throw ODataOfflineException.createWithCode(ErrorCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);

		// The read lock covers both the type lookup and the recursive allocation; unlock sits in
		// finally, so a failed lookup still releases it.
		this.offlineStore.readLock().lock();
		try {
			StructuralType s = this.offlineStore.getEntityTypeByName(entity.getEntityType());
			ODataPropMap props = entity.getProperties();
			allocatePropertiesOfType(s, props, propMode);
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();

		}

		return entity;
	}

	/**
	 * Adds one empty property for each chosen structural property, then one for each chosen
	 * complex property, which holds a new nested map filled by recursion with the same mode. Keys
	 * skips all complex properties, Mandatory keeps non-nullable ones and Optional keeps nullable
	 * ones. Example: under Mandatory, a non-nullable complex Address with nullable City and
	 * non-nullable Street yields Address holding only Street.
	 */
	private void allocatePropertiesOfType(StructuralType et, ODataPropMap props, ODataStore.PropMode propMode) {
		boolean dontAdd = false;
		for (Property p : et.getProperties()) {

			switch (propMode) {
			case Keys:
				dontAdd = !p.isKeyProperty();
				break;
			case Mandatory:
				dontAdd = p.isNullable();
				break;
			case Optional:
				dontAdd = !p.isNullable();
				break;
			case All:
				dontAdd = false;
				break;
			// With assertions off, an unknown mode adds nothing from this loop.
			default:
				assert false;
				dontAdd = true;
			}

			if (!dontAdd) {
				String name = p.getName();
				ODataPropertyDefaultImpl newProp = new ODataPropertyDefaultImpl(name);
				props.put(name, newProp);
			}
		}

		for (ComplexTypeProperty p : et.getComplexTypeProperties()) {
			switch (propMode) {
			case Keys:
				// Keys mode never adds complex properties and so never recurses into them.
				dontAdd = true;
				break;
			case Mandatory:
				dontAdd = p.isNullable();
				break;
			case Optional:
				dontAdd = !p.isNullable();
				break;
			case All:
				dontAdd = false;
				break;
			}

			if (!dontAdd) {
				String name = p.getName();

				// The nested map is attached to its parent property before recursion fills it, and
				// the recursive call adds to that same map.
				ODataPropMapDefaultImpl newMap = new ODataPropMapDefaultImpl();
				ODataPropertyDefaultImpl newProp = new ODataPropertyDefaultImpl(name, newMap);
				props.put(name, newProp);
				allocatePropertiesOfType(p.getComplexType(), newMap, propMode);
			}
		}
	}

	/**
	 * Asks the wrapped store under the read lock whether queued requests remain; the false initial
	 * value is never returned, since a failure throws instead.
	 */
	public boolean getRequestQueueIsEmpty() throws ODataException {
		this.offlineStore.readLock().lock();
		boolean result = false;
		try {
			result = offlineStore.getRequestQueueIsEmpty();
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();
		}
		return result;
	}

	@Override
	public ODataMetadata getMetadata() {
		// Null until openStoreWithListener has stored converted metadata; nothing else in this
		// class assigns the field.
		return this.metadata;
	}

	@Override
	public ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException {
		OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.ALLOCATING_NAV_PROPERTIES,
				entity == null ? "null" : entity.getEntityType());
		if (entity == null) {
			throw ODataOfflineException.createWithCode(ErrorCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);
		}

		// Lock and unlock go through this one local reference.
		final OfflineStore os = this.offlineStore;
		os.readLock().lock();

		try {
			for (final NavigationProperty np : os.getEntityTypeByName(entity.getEntityType()).getNavigationProperties()) {
				final String navigationPropertyName = np.getName();

				final ODataNavigationProperty odataNavigationProperty = new ODataNavigationPropertyDefaultImpl();
				odataNavigationProperty.setAssociationResourcePath(null);
				odataNavigationProperty.setNavigationContent(null);

				entity.setNavigationProperty(navigationPropertyName, odataNavigationProperty);
			}

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			os.readLock().unlock();
		}

		return entity;
	}

	@Override
	public String determineEntityType(String resourcePath) throws ODataException {
		String result = null;
		this.offlineStore.readLock().lock();
		try {
			result = offlineStore.determineEntityType(resourcePath);
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();

		}
		return result;
	}

	@Override
	public String determineEntitySet(String resourcePath) throws ODataException {
		String result = null;
		this.offlineStore.readLock().lock();
		try {
			result = offlineStore.determineEntitySet(resourcePath);
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();

		}
		return result;
	}

	@Override
	public Type determineODataType(String resourcePath, Mode requestMode) throws ODataException {
		Type retVal = null;
		Method method = Method.NOT_SET;
		PayloadType lodataPayloadType;

		this.offlineStore.readLock().lock();
		try {
			method = ODataOfflineRequestConverter.convertModeToMethod(requestMode);
			lodataPayloadType = offlineStore.determineODataType(resourcePath, method);

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();
		}

		// Reached only when the lookup returned normally; every failure above has already thrown.
		switch (lodataPayloadType) {
		case ENTITY:
			retVal = Type.Entity;
			break;
		case LINK:
			retVal = Type.Link;
			break;
		case ENTITY_TYPE_PROPERTY:
			retVal = Type.Property;
			break;
		case COMPLEX_TYPE_PROPERTY:
			retVal = Type.Property;
			break;
		case VALUE:
			retVal = Type.Raw;
			break;
		case STREAM:
			retVal = Type.MediaResource;
			break;
		case EMPTY:
			retVal = Type.None;
			break;
		// With assertions off, an unknown payload kind is reported as None.
		default:
			assert false;
			retVal = Type.None;
		}

		return retVal;
	}

	/**
	 * Reads a media stream by URL under the read lock and wraps it with Content-Type and
	 * Content-Length headers taken from the stream; both media download methods use it.
	 */
	private ODataDownloadMediaResult executeReadStreamRequest(URL url) throws ODataException {
		ODataDownloadMediaResult retval = null;

		this.offlineStore.readLock().lock();
		try {
			OfflineStoreMediaStream stream = offlineStore.executeReadStreamRequest(url);
			assert (stream != null);
			// Only these two headers are built; the stream's other details reach the result
			// through convertStreamResponse.
			Map<String, String> streamHeaders = new HashMap<String, String>();
			streamHeaders.put("Content-Type", stream.getContentType());
			streamHeaders.put("Content-Length", stream.getContentLength());

			retval = ODataOfflineRequestConverter.convertStreamResponse(stream, streamHeaders);

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();
		}

		return retval;
	}

	@Override
	public ODataResponse executeRequest(ODataRequestParam request) throws ODataException {

		// Checks store status first, outside the error conversion below, so an unusable store
		// throws to the caller. Otherwise single and batch requests are dispatched, and any
		// ODataException they raise becomes a single Error response with code 400, even when a
		// batch was sent.
		ODataResponse retval = null;

		try {
			this.offlineStore.checkOfflineStoreStatus();
		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		}

		try {
			// A null request matches neither type and raises SHIM_UNKNOWN_REQUEST_OBJECT, which
			// the catch turns into an Error response with a null custom tag.
			if (request instanceof ODataRequestParamSingle) {

				ODataRequestParamSingle requestSingle = (ODataRequestParamSingle) request;
				retval = executeRequestSingle(requestSingle);

			} else if (request instanceof ODataRequestParamBatch) {

				ODataRequestParamBatch requestBatch = (ODataRequestParamBatch) request;
				retval = executeRequestBatch(requestBatch);

			} else {
				throw ODataOfflineException.createWithCode(ErrorCode.SHIM_UNKNOWN_REQUEST_OBJECT);
			}
		} catch (ODataException odataException) {

			// Every converted failure carries code 400 whatever the underlying error was.
			HashMap<Headers, String> retMap = new HashMap<Headers, String>();
			retMap.put(Headers.Code, "400");

			// The error code and message are taken from the exception's cause, cast to
			// ODataOfflineException.
			ODataErrorDefaultImpl retError = new ODataErrorDefaultImpl(String
					.valueOf(((ODataOfflineException) (odataException.getCause())).getCode()), ((ODataOfflineException) odataException
					.getCause()).getMessage());

			// The request's custom tag is copied onto the error response; a null request gives a
			// null tag.
			retval = new ODataResponseSingleDefaultImpl(ODataPayload.Type.Error, retError, retMap,
					request == null ? null : request.getCustomTag());
		}
		return retval;
	}

	/**
	 * Converts the shim request into a new RequestSingle, runs it under the read lock and converts
	 * the result with the stored metadata and the store's service root. In finally, the response
	 * is closed if one came back, and the lock release and request fini run even when close
	 * throws.
	 */
	private ODataResponse executeRequestSingle(ODataRequestParamSingle requestSingle) throws ODataException {
		ODataResponseSingle response = null;

		RequestSingle lodataRequestSingle = new RequestSingle();
		Response lodataResponse = null;

		this.offlineStore.readLock().lock();
		try {
			prepareRequestSingle(requestSingle, lodataRequestSingle);
			lodataResponse = this.offlineStore.executeRequest(lodataRequestSingle);

			assert (lodataResponse != null);

			// Conversion happens while the lodata response is still open; it is closed only in the
			// finally block below.
			ODataResponseSingle convertedResponse = ODataOfflineRequestConverter.convertResponse(lodataResponse, this.metadata,
					this.offlineStore.getServiceRoot());

			response = convertedResponse;

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			try {
				if (lodataResponse != null)
					lodataResponse.close();
			} finally {
				this.offlineStore.readLock().unlock();
				lodataRequestSingle.fini();
			}
		}
		return response;
	}

	/**
	 * Builds a RequestBatch in which each single item becomes a query operation and each change
	 * set becomes a ChangeSet of operations, applies the batch headers, executes it and converts
	 * each response item in the order getItems returns them. The read lock is held from building
	 * to conversion, and the batch is released with fini at the end.
	 */
	private ODataResponse executeRequestBatch(ODataRequestParamBatch requestBatch) throws ODataException {
		ODataResponseBatchDefaultImpl response = null;

		// Read before the lock is taken and passed to every per-item conversion below.
		String serviceRoot = this.offlineStore.getServiceRoot();

		if (requestBatch == null)
			throw ODataOfflineException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);

		RequestBatch lodataRequestBatch = new RequestBatch();
		ResponseBatch lodataResponseBatch = null;

		this.offlineStore.readLock().lock();
		try {
			// An item that is neither a single request nor a change set stops the build with
			// INVALID_BATCH_OBJECT; the partly built batch still reaches fini in the outer
			// finally.
			for (int i = 0; i < requestBatch.size(); i++) {
				ODataRequestBatchItem item = requestBatch.get(i);

				if (item instanceof ODataRequestParamSingle) {
					ODataRequestParamSingle singleRequest = (ODataRequestParamSingle) item;

					RequestSingle operation = lodataRequestBatch.createQueryOperation();
					prepareRequestSingle(singleRequest, operation);
				} else if (item instanceof ODataRequestChangeSet) {
					ODataRequestChangeSet changeSetRequest = (ODataRequestChangeSet) item;
					ChangeSet changeSet = lodataRequestBatch.createChangeSet();

					for (int ii = 0; ii < changeSetRequest.size(); ii++) {

						ODataRequestParamSingle changeSetItem = changeSetRequest.get(ii);
						// get returns ODataRequestParamSingle, so this test fails only for a null
						// item, which then raises INVALID_CHANGESET_OBJECT.
						if (changeSetItem instanceof ODataRequestParamSingle) {

							prepareRequestSingle(changeSetItem, changeSet.createOperation());
						} else {

							throw ODataOfflineException.createWithCode(ErrorCode.INVALID_CHANGESET_OBJECT);
						}
					}

				} else {
					throw ODataOfflineException.createWithCode(ErrorCode.INVALID_BATCH_OBJECT);
				}
			}

			Map<String, String> httpHeaders = requestBatch.getCustomHeaders();

			if (httpHeaders != null) {
				// One LODataError is reused for every header and checked after each call; the
				// first rejected header stops the loop, and fini runs either way.
				LODataError error = new LODataError();
				try {
					for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
						lodataRequestBatch.setHeader(entry.getKey(), entry.getValue(), error);
						if (!error.isOK()) {
							throw ODataOfflineException.createWithError(error);
						}
					}
				} finally {
					error.fini();
				}
			}

			// Runs the whole batch while the read lock is still held.
			lodataResponseBatch = this.offlineStore.exectueBatchRequest(lodataRequestBatch);
			assert (lodataResponseBatch != null);

			try {
				// A batch-level error aborts conversion and becomes an ODataException; the inner
				// finally still closes the response batch.
				if (lodataResponseBatch.getError() != null) {
					throw ODataOfflineException.createWithError(lodataResponseBatch.getError());
				}
				assert (lodataResponseBatch != null);

				List<ODataResponseBatchItem> batchItems = new LinkedList<ODataResponseBatchItem>();
				for (ResponseBatchItem batchItem : lodataResponseBatch.getItems()) {
					// Only SINGLE and CHANGESET are handled; any other item type adds nothing to
					// the result list.
					switch (batchItem.getBatchItemType()) {
					case SINGLE:
						Response responseSingle = batchItem.getResponse();

						ODataResponseSingle convertedResponseSingle = ODataOfflineRequestConverter.convertResponse(
								responseSingle, this.metadata, serviceRoot);

						batchItems.add(convertedResponseSingle);
						break;
					case CHANGESET:
						List<ODataResponseSingle> clientResponseList = new LinkedList<ODataResponseSingle>();

						for (Response nextResponse : batchItem.getChangeSetResponse().getResponses()) {
							ODataResponseSingle convertedResponseSingleChange = ODataOfflineRequestConverter.convertResponse(
									nextResponse, this.metadata, serviceRoot);

							clientResponseList.add(convertedResponseSingleChange);
						}

						// The converted change set responses are grouped in one result item, in
						// the order getResponses yields them.
						ODataResponseChangeSetDefaultImpl cs = new ODataResponseChangeSetDefaultImpl(clientResponseList);
						batchItems.add(cs);
						break;
					}

				}

				Map<Headers, String> customHeaders = new HashMap<Headers, String>();
				// The batch's overall status code goes into the Code header as text, so 202
				// becomes "202".
				customHeaders.put(Headers.Code, String.valueOf(lodataResponseBatch.getStatusCode()));
				response = new ODataResponseBatchDefaultImpl(batchItems, customHeaders, requestBatch.getCustomTag());
			} finally {
				if (lodataResponseBatch != null) {
					lodataResponseBatch.close();
				}
			}

		} catch (OfflineStoreException e) {
			throw ODataOfflineException.createWithOfflineStoreException(e);
		} finally {
			this.offlineStore.readLock().unlock();
			lodataRequestBatch.fini();
		}

		return response;
	}

	/**
	 * Fills a lodata request from a shim request: checks the mode, converts by mode and payload
	 * type, then copies custom headers, Content-ID, custom tag and etag as If-Match, in that
	 * order. Plain requests, batch query operations and change set operations all go through here.
	 */
	private void prepareRequestSingle(ODataRequestParamSingle shimSingleRequest, RequestSingle lodataSingleRequest)
			throws ODataException {
		// Validate Params

		if (shimSingleRequest == null) {
			throw ODataOfflineException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
		}

		Mode requestMode = shimSingleRequest.getMode();

		// A missing mode is rejected before any conversion touches the lodata request.
		if (requestMode == null)
			throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);

		// Sort out different cases of Read, Create, Update, Patch, Delete

		switch (requestMode) {
		case Read:
			ODataOfflineRequestConverter.convertReadRequest(shimSingleRequest, lodataSingleRequest);
			break;

		// Create, Update and Patch share one path, and the payload's runtime type picks the
		// entity, link or media conversion; the entity and media converters also receive the
		// wrapped store.
		case Create:
		case Update:
		case Patch:
			ODataPayload payload = shimSingleRequest.getPayload();

			if (payload == null) {
				throw ODataOfflineException.createWithCode(ErrorCode.MISSING_PAYLOAD);
			} else if (payload instanceof ODataEntity) {
				ODataOfflineRequestConverter.convertModifyEntityRequest(shimSingleRequest, lodataSingleRequest,
						this.offlineStore);
			} else if (payload instanceof ODataLink) {
				ODataOfflineRequestConverter.convertModifyRelationshipRequest(shimSingleRequest, lodataSingleRequest);
			} else if (payload instanceof ODataUploadMedia) {
				ODataOfflineRequestConverter.convertModifyMediaStream(shimSingleRequest, lodataSingleRequest,
						this.offlineStore);
			} else {
				// Any other payload class is rejected, and so is a null payload above, since all
				// three modes need a body.
				throw ODataOfflineException.createWithCode(ErrorCode.INVALID_PAYLOAD_TYPE);
			}
			break;
		case Delete:
			payload = shimSingleRequest.getPayload();

			// Delete sets only the path and method; no converter is used, and the payload is read
			// only for its etag.
			lodataSingleRequest.init(shimSingleRequest.getResourcePath(), Method.DEL);

			// Use the payload etag as the match etag if none is specified
			// with the request
			if (payload != null && payload instanceof ODataEntity && shimSingleRequest.getEtag() == null) {
				shimSingleRequest.setEtag(((ODataEntity) payload).getEtag());
			}

			break;
		default:
			// With assertions off, an unknown mode is reported as a missing mode.
			assert false;
			throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_MODE_MISSING);
		}

		Map<String, String> httpHeaders = shimSingleRequest.getCustomHeaders();

		if (httpHeaders != null) {
			LODataError error = new LODataError();
			try {
				for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
					lodataSingleRequest.setHeader(entry.getKey(), entry.getValue(), error);
					if (!error.isOK()) {
						throw ODataOfflineException.createWithError(error);
					}
				}
			} finally {
				error.fini();
			}
		}

		// No error holder is passed and no result is checked for this header or for If-Match
		// below.
		if (shimSingleRequest.getContentID() != null) {
			lodataSingleRequest.setHeader("Content-ID", shimSingleRequest.getContentID(), null);
		}

		// The custom tag travels on the lodata request, so a later failure report can carry it
		// back through LODataRequestErrorListenerImpl.
		if (shimSingleRequest.getCustomTag() != null) {
			lodataSingleRequest.setCustomTag(shimSingleRequest.getCustomTag());
		}

		// Comes last, after the Delete fallback above may have filled the etag; the Update, Patch
		// and Delete helpers in this class set it from the entity or argument.
		if (shimSingleRequest.getEtag() != null) {
			lodataSingleRequest.setHeader("If-Match", shimSingleRequest.getEtag(), null);
		}
	}

	@Override
	public ODataResponseSingle executeFunction(String requestURI, Map<String, String> customHeaders) throws ODataException {
		// Every call throws REQUEST_TYPE_NOT_SUPPORTED without touching the store.
		throw ODataOfflineException.createWithCode(ErrorCode.REQUEST_TYPE_NOT_SUPPORTED);
	}

	@Override
	public ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		// The cast holds because a single request always yields a single response, including the
		// 400 Error form executeRequest builds.
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadPropertyPrimitive(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadPropertyRaw(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadPropertyComplex(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> customHeaders) throws ODataException {
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, resourcePath));
	}

	@Override
	public ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {
		// Reads use the entity's getResourcePath, while update, patch and delete use
		// getEditResourcePath.
		return (ODataResponseSingle) executeRequest(commonCreateRead(customHeaders, entity.getResourcePath()));
	}

	@Override
	public ODataResponseSingle executeCreateEntity(ODataEntity entity, String entitySet, Map<String, String> customHeaders)
			throws ODataException {
		// The entity set name becomes the resource path, and no etag is set for a create.
		ODataRequestParamSingleDefaultImpl requestImpl = new ODataRequestParamSingleDefaultImpl();

		requestImpl.setResourcePath(entitySet);
		requestImpl.setMode(Mode.Create);
		requestImpl.setPayload(entity);
		requestImpl.setOptions(customHeaders);

		return (ODataResponseSingle) executeRequest(requestImpl);
	}

	@Override
	public ODataResponseSingle executeUpdateEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {
		// The entity's etag is set so that prepareRequestSingle sends it as If-Match.
		ODataRequestParamSingleDefaultImpl requestImpl = new ODataRequestParamSingleDefaultImpl();
		requestImpl.setMode(Mode.Update);
		requestImpl.setResourcePath(entity.getEditResourcePath());
		requestImpl.setPayload(entity);
		requestImpl.setOptions(customHeaders);
		requestImpl.setEtag(entity.getEtag());

		return (ODataResponseSingle) executeRequest(requestImpl);
	}

	@Override
	public ODataResponseSingle executePatchEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {
		// Same shape as an update apart from the mode; the entity's etag becomes If-Match.
		ODataRequestParamSingleDefaultImpl requestImpl = new ODataRequestParamSingleDefaultImpl();
		requestImpl.setMode(Mode.Patch);
		requestImpl.setResourcePath(entity.getEditResourcePath());
		requestImpl.setPayload(entity);
		requestImpl.setOptions(customHeaders);
		requestImpl.setEtag(entity.getEtag());

		return (ODataResponseSingle) executeRequest(requestImpl);
	}

	@Override
	public ODataResponseSingle executeDeleteEntity(String requestURI, String etag, Map<String, String> customHeaders)
			throws ODataException {
		// With a null payload the entity etag fallback in prepareRequestSingle never applies, so
		// only the etag argument drives If-Match, and a null etag sends none.
		ODataRequestParamSingleDefaultImpl requestImpl = new ODataRequestParamSingleDefaultImpl();

		requestImpl.setEtag(etag);
		requestImpl.setMode(Mode.Delete);
		requestImpl.setResourcePath(requestURI);
		requestImpl.setPayload(null);
		requestImpl.setOptions(customHeaders);

		return (ODataResponseSingle) executeRequest(requestImpl);
	}

	@Override
	public ODataResponseSingle executeDeleteEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {
		// Uses the entity's edit path and etag, not its read path.
		return executeDeleteEntity(entity.getEditResourcePath(), entity.getEtag(), customHeaders);
	}

	/**
	 * Runs one request for a schedule* method: marks it InProgress, calls requestStarted, executes
	 * it synchronously, stores the response, then sets Complete or Error. When a listener exists,
	 * requestFinished is called last on every path.
	 */
	private class ExecuteRequestThread extends Thread {
		private ODataOfflineRequestExecution exec;
		private ODataRequestParam rparam;
		private ODataRequestListener listener;

		public ExecuteRequestThread(ODataOfflineRequestExecution exec, ODataRequestParam rparam, ODataRequestListener listener) {
			this.exec = exec;
			this.rparam = rparam;
			this.listener = listener;
		}

		public void run() {
			try {
				ODataResponse res;
				exec.setStatus(ODataRequestExecution.Status.InProgress);
				if (listener != null) {
					listener.requestStarted(exec);
				}
				res = executeRequest(rparam);
				exec.setResponse(res);

				// A batch response always counts as Complete here, even if items inside it hold
				// errors; a single response counts unless its payload type is Error, such as the
				// 400 response executeRequest builds from a failure.
				if (res.isBatch()
						|| (!res.isBatch() && ((ODataResponseSingle) res)
								.getPayloadType() != ODataPayload.Type.Error)) {
					exec.setStatus(ODataRequestExecution.Status.Complete);
					if (listener != null) {
						listener.requestServerResponse(exec);
					}
				} else {
					// The response stays on exec, so a listener can read the error payload; the
					// exception passed along only points there.
					exec.setStatus(ODataRequestExecution.Status.Error);

					if (listener != null) {
						listener.requestFailed(exec,
								ODataOfflineException.createWithCode(ErrorCode.REQUEST_FAILED_SEE_RESPONSE));
					}
				}

			} catch (ODataException err) {
				// Reached when executeRequest throws, for example when the store status check
				// fails before any request runs.
				exec.setStatus(ODataRequestExecution.Status.Error);
				if (listener != null) {
					listener.requestFailed(exec, err);
				}
			}

			if (listener != null) {
				listener.requestFinished(exec);
			}
		}
	}

	@Override
	public ODataRequestExecution scheduleRequest(ODataRequestParam request, ODataRequestListener listener) {
		// Returned at once; status and response change later on the worker thread.
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(request);

		Thread executeRequestThread = new ExecuteRequestThread(retval, request, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadEntitySet(String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {

		// Each schedule* method below follows this pattern: build the request, wrap it in an
		// execution, start an ExecuteRequestThread and return the execution.
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadEntity(String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, entity.getResourcePath());
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleCreateEntity(ODataEntity entity, String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		// Same request as executeCreateEntity: the resource path names the entity set and no etag
		// is sent.
		ODataRequestParamSingleDefaultImpl requestTemp = new ODataRequestParamSingleDefaultImpl();

		requestTemp.setResourcePath(resourcePath);
		requestTemp.setMode(Mode.Create);
		requestTemp.setPayload(entity);
		requestTemp.setOptions(customHeaders);

		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleUpdateEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		// Same request as executeUpdateEntity, with the entity's etag as If-Match.
		ODataRequestParamSingleDefaultImpl requestTemp = new ODataRequestParamSingleDefaultImpl();

		requestTemp.setMode(Mode.Update);
		requestTemp.setResourcePath(entity.getEditResourcePath());
		requestTemp.setPayload(entity);
		requestTemp.setOptions(customHeaders);
		requestTemp.setEtag(entity.getEtag());

		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution schedulePatchEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		// Same request as executePatchEntity, with the entity's etag as If-Match.
		ODataRequestParamSingleDefaultImpl requestTemp = new ODataRequestParamSingleDefaultImpl();

		requestTemp.setMode(Mode.Patch);
		requestTemp.setResourcePath(entity.getEditResourcePath());
		requestTemp.setPayload(entity);
		requestTemp.setOptions(customHeaders);
		requestTemp.setEtag(entity.getEtag());

		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleDeleteEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		// Same request as executeDeleteEntity(ODataEntity, ...): edit path, the entity's etag and
		// a null payload.
		ODataRequestParamSingleDefaultImpl requestTemp = new ODataRequestParamSingleDefaultImpl();

		requestTemp.setEtag(entity.getEtag());
		requestTemp.setMode(Mode.Delete);
		requestTemp.setResourcePath(entity.getEditResourcePath());
		requestTemp.setPayload(null);
		requestTemp.setOptions(customHeaders);

		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleDeleteEntity(String resourcePath, String etag, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		// The etag argument alone decides If-Match; a null etag sends none.
		ODataRequestParamSingleDefaultImpl requestTemp = new ODataRequestParamSingleDefaultImpl();

		requestTemp.setEtag(etag);
		requestTemp.setMode(Mode.Delete);
		requestTemp.setResourcePath(resourcePath);
		requestTemp.setPayload(null);
		requestTemp.setOptions(customHeaders);

		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadLinkSet(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadPropertyComplex(String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadPropertyRaw(String resourcePath, ODataRequestListener listener,
			Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleReadLink(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
		ODataRequestParamSingleDefaultImpl requestTemp = commonCreateRead(customHeaders, resourcePath);
		ODataOfflineRequestExecution retval = new ODataOfflineRequestExecution(requestTemp);

		Thread executeRequestThread = new ExecuteRequestThread(retval, requestTemp, listener);
		executeRequestThread.start();

		return retval;
	}

	@Override
	public ODataRequestExecution scheduleFunction(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
		// Reports failure on the calling thread with a null execution and returns null without
		// starting a thread; the listener is dereferenced, so it has to be non-null.
		listener.requestFailed(null, ODataOfflineException.createWithCode(ErrorCode.REQUEST_TYPE_NOT_SUPPORTED));
		return null;
	}

	/**
	 * Runs one media download: InProgress, the started callback, the stream read, then Success
	 * with the result or Error with the exception. When a listener exists, mediaDownloadFinished
	 * is called last.
	 */
	private class ExecuteMediaDownloadThread extends Thread {
		private ODataOfflineDownloadMediaExecution exec;
		private ODataDownloadMediaListener listener;

		public ExecuteMediaDownloadThread(ODataOfflineDownloadMediaExecution exec, ODataDownloadMediaListener listener) {
			this.exec = exec;
			this.listener = listener;
		}

		public void run() {
			try {

				ODataDownloadMediaResult res;
				exec.setStatus(ODataDownloadMediaExecution.Status.InProgress);
				if (listener != null) {
					listener.mediaDownloadStarted(exec);
				}

				// Takes the read lock inside executeReadStreamRequest, so other readers can run
				// alongside it on their own threads.
				res = executeReadStreamRequest(exec.getURL());

				exec.setStatus(ODataDownloadMediaExecution.Status.Success);
				if (listener != null) {
					listener.mediaDownloadServerResponse(exec, res);
				}

			} catch (ODataException err) {
				exec.setStatus(ODataDownloadMediaExecution.Status.Error);

				if (listener != null) {
					listener.mediaDownloadFailed(exec, err);
				}
			}
			// This overwrites Success or Error, so after the thread ends the status reads Complete
			// either way, and only the earlier callbacks tell the two outcomes apart.
			exec.setStatus(ODataDownloadMediaExecution.Status.Complete);
			if (listener != null) {
				listener.mediaDownloadFinished(exec);
			}
		}
	}

	@Override
	public ODataDownloadMediaExecution scheduleMediaDownload(URL mediaURL, ODataDownloadMediaListener listener) {
		// Returned at once; the download runs on the new thread.
		ODataOfflineDownloadMediaExecution retval = new ODataOfflineDownloadMediaExecution(mediaURL);
		Thread executeMediaDownloadThread = new ExecuteMediaDownloadThread(retval, listener);
		executeMediaDownloadThread.start();
		return retval;
	}

	@Override
	public void executeMediaDownload(URL mediaURL, ODataDownloadMediaSyncListener listener) throws ODataException {
		// The listener is checked before any read; the result then goes to it on the calling
		// thread, and a read failure is thrown rather than reported to it.
		if (listener == null)
			throw ODataOfflineException.createWithCode(ErrorCode.ANDROID_STREAM_LISTENER_MISSING);
		listener.mediaDownloadServerResponse(executeReadStreamRequest(mediaURL));
	}

	// --------------------------------------------------

	private static OfflineStoreOptions convert(ODataOfflineStoreOptions options) throws  OfflineStoreException {
		// Copies each connection and store field into a new OfflineStoreOptions and merges the
		// cookie and header maps into its own maps.
		OfflineStoreOptions osOptions = new OfflineStoreOptions();

		osOptions.conversationManager = options.conversationManager;
		osOptions.enableHTTPS = options.enableHTTPS;
		osOptions.enableRepeatableRequests = options.enableRepeatableRequests;
		osOptions.extraStreamParms = options.extraStreamParms;
		osOptions.host = options.host;
		osOptions.pageSize = options.pageSize;
		osOptions.port = options.port;
		osOptions.serviceRoot = options.serviceRoot;
		osOptions.storeEncryptionKey = options.storeEncryptionKey;
		osOptions.storeName = options.storeName;
		osOptions.storePath = options.storePath;
		osOptions.urlSuffix = options.urlSuffix;

		osOptions.customCookies.putAll(options.customCookies);
		osOptions.customHeaders.putAll(options.customHeaders);

		// Entries from the name-to-URL map are added with stream retrieval off.
		for (String key : options.definingRequests.keySet()) {
			osOptions.addDefiningRequest(key, options.definingRequests.get(key), false);
		}

		// Entries from the DefiningRequest list keep their own retrieve-streams flag; a name
		// present in both sources is passed to addDefiningRequest twice.
		for (DefiningRequest request : options.getDefiningRequests()) {
			osOptions.addDefiningRequest(request.getName(), request.getURL(), request.getRetrieveStreams());
		}


		return osOptions;
	}

	// --------------------------------------------------

	private static class LODataRequestErrorListenerImpl implements LODataRequestErrorListener {
		private ODataOfflineStore offlineStore;

		public LODataRequestErrorListenerImpl(ODataOfflineStore offlineStore) {
			this.offlineStore = offlineStore;

		}

		@Override
		public void requestFailed(ModifyRequestFailure failure) {
			ODataException err;
			// A null code, message or inner error becomes an empty string in the exception.
			String userMetaError = failure.getErrorCode();
			String userMetaMessage = failure.getErrorMessage();
			String oDataInnerError = failure.getInnerError();

			RequestType requestType = failure.getRequestType();
			assert (requestType != RequestType.NOT_SET);

			int responseCode = failure.getResponseCode();
			// Failures are expected to carry a status of 300 or more; this is checked only with
			// assertions on.
			assert (responseCode >= 300);

			// Construct the error
			err = ODataOfflineException.createWithCode(ErrorCode.PRODUCER_ERROR,
					(userMetaError != null ? userMetaError : ""),
					(userMetaMessage != null ? userMetaMessage : ""),
					(oDataInnerError != null ? oDataInnerError : ""));

			String customTag = failure.getCustomTag();

			// Construct the parameters
			ODataRequestParamSingleDefaultImpl params = new ODataRequestParamSingleDefaultImpl();
			// The rebuilt request has no payload, headers or etag; only the mode, URL and custom
			// tag carry over.
			params.setMode(modifyRequestTypeToMode(failure.getRequestType()));
			params.setResourcePath(failure.getRequestURL());
			params.setPayload(null);
			params.setCustomTag(customTag);

			// The response carries the failure's status code with payload type None, so the
			// listener sees the code but no body.
			ODataResponseSingle response = ODataOfflineRequestConverter.createResponseWithCode(failure.getResponseCode(),
					null, ODataPayload.Type.None, customTag, null, null);

			ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(params);
			exec.setStatus(ODataRequestExecution.Status.Error);

			exec.setResponse(response);

			OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.CALLING_REQUEST_FAILED_DELEGATE, exec.getRequest()
					.getCustomTag());
			// Reads the outer field when the failure arrives; setRequestErrorListener(null) also
			// removes this adapter from the wrapped store.
			offlineStore.offlineStoreRequestErrorListener.offlineStoreRequestFailed(offlineStore, exec, err);
		}

		/**
		 * Groups the lodata request types by HTTP verb: POST kinds map to Create, PUT to Update,
		 * PATCH to Patch and DELETE to Delete. Example: DELETE_MEDIA_ENTITY_VIA_VALUE maps to
		 * Delete. Any other type maps to Read when assertions are off.
		 */
		private Mode modifyRequestTypeToMode(RequestType rtype) {
			Mode requestMode;

			switch (rtype) {
			case POST_ENTITY_TYPE:
			case POST_AND_LINK_ENTITY_TYPE:
			case POST_LINKS:
			case POST_MEDIA_STREAM:
			case POST_AND_LINK_MEDIA_STREAM:
				requestMode = Mode.Create;
				break;
			case PUT_ENTITY_TYPE:
			case PUT_ENTITY_TYPE_PROPERTY:
			case PUT_VALUE:
			case PUT_COMPLEX_TYPE_PROPERTY:
			case PUT_LINK:
			case PUT_MEDIA_STREAM:
				requestMode = Mode.Update;
				break;
			case PATCH_ENTITY_TYPE:
			case PATCH_ENTITY_TYPE_PROPERTY:
			case PATCH_VALUE:
			case PATCH_COMPLEX_TYPE_PROPERTY:
			case PATCH_LINK:
				requestMode = Mode.Patch;
				break;
			case DELETE_ENTITY_TYPE:
			case DELETE_VALUE:
			case DELETE_LINK:
			case DELETE_MEDIA_ENTITY_VIA_VALUE:
				requestMode = Mode.Delete;
				break;
			default:
				assert false;
				requestMode = Mode.Read;
			}

			return requestMode;
		}

	}

	/**
	 * Written by openStoreWithListener and read by getMetadata and by every response conversion in
	 * the request paths.
	 */
	private ODataMetadata metadata;

	/**
	 * Created once in the constructor; every synchronous method calls into it, most of them under
	 * its read lock.
	 */
	private OfflineStore offlineStore;

	@Deprecated
	private ODataOfflineStoreListener offlineStoreListener;
	/**
	 * Called without a null check by LODataRequestErrorListenerImpl, which setRequestErrorListener
	 * installs only when this is non-null.
	 */
	private ODataOfflineStoreRequestErrorListener offlineStoreRequestErrorListener;
}
