package com.sap.smp.client.odata.offline.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener.OfflineStoreNotification;
import com.sap.smp.client.odata.offline.common.AbstractOfflineStoreOpenListener.OfflineStoreState;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataLogListener;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.LODataSyncProgressListener;
import com.sap.smp.client.odata.offline.lodata.Manager;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StoreInfo;
import com.sap.smp.client.odata.offline.lodata.StoreNotification;
import com.sap.smp.client.odata.offline.lodata.StoreState;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * The OfflineStore component contains the core functionality that defines an offline-enabled OData application. 
 * It wraps the native Manager and Store components into an API for an offline-enabled OData app on an Android device.
 * 
 * The API provides the following functions:
 * <ul>
 * <li>Open an existing local offline store, or create and open a new one, specified by the options
 * <li>Close the local offline store
 * <li>Remove the offline store
 * <li>Refresh the local store from the remote OData service
 * <li>Upload (flush) pending requests
 * <li>Execute single and batch requests against the local store
 * <li>Register and unregister media stream requests and read media streams
 * <li>Parse OData URIs to determine the entity set, entity type and payload type
 * <li>Get the library version from the native library
 * </ul>
 */
public class OfflineStore {
    /** Name to use for the local store if one isn't provided */
    private static final String DEFAULT_STORE_NAME = "localstore";

    /** The service root/service URL */
    private String serviceRoot;
    
    private String authURL;

    /** The meta document in String format */
    private String metadataStr;

    /* created when the store is opened */
    private Store store = null;

    /** Has the offline store been opened? */
    private AtomicBoolean open;

    /** Has the offline store been closed? */
    private AtomicBoolean closed;

    /** HTTP conversation used to obtain the authentication stream parameters */
    private OfflineStoreHttpConversation conversation;

    /**
     * Notifications received from the store. Bits defined in
     * {@link StoreNotification}
     */
    private int notifications = 0;

    private String authStreamParms;
    
    private Context context;

    /** Listener notified of failed modify requests. */
    private LODataRequestErrorListener requestErrorListener;

    private HttpConversationManager conversationManager;
    
    private String _stream_library_location;
    
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    private static void load() {
		Log.d("shim","loading shared libraries");
    	try {
    		if(System.getProperty("java.vm.name").indexOf("Dalvik")!=-1) {	
    		}
        	System.loadLibrary("odataofflinejni");
    	} catch(Exception x) {
    		StringWriter sw=new StringWriter();
    		PrintWriter pw=new PrintWriter(sw);
    		x.printStackTrace(pw);
    		Log.d("shim",sw.toString());
    	}
		Log.d("shim","loaded shared libraries");
    }

	/**
	 * Creates an offline store bound to the given Android context.
	 */
	public OfflineStore(Context context) {
		authStreamParms = "";
	    metadataStr = null;
	    serviceRoot = null;
	    open = new AtomicBoolean();
	    closed = new AtomicBoolean();
	    open.set(false);
	    closed.set(false);
	    this.context=context;
	    OfflineStoreLogger.setContext(context);
	    // Locate the native libraries directory of the application.
	    if(null!=context){
	    	try {
	    		_stream_library_location = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES).nativeLibraryDir;
	    	} catch(PackageManager.NameNotFoundException e) {
	    		// The fallback is used only when the package manager cannot find this package.
	    		_stream_library_location = "/data/data/"+context.getPackageName()+"/lib";
	    	}
	    }
	}
	
	static {
		// Runs once when the class is loaded, so the native library is loaded before any Manager
		// or Store call.
		load();
	}
	
	/**
     * Initialization that needs to be done for the entire program, not just for one offline store instance.
     */
    public static void globalInit() {
    	Log.d("shim","calling Manager.Init()");
    	Manager.init();
    	Log.d("shim","returned from Manager.Init()");
    }

    /**
     * Cleanup that needs to be done for the entire program, not just for one offline store instance.
     */
    public static void globalFini() {
    	Log.d("shim","calling Manager.Fini()");
    	Manager.fini();
    	Log.d("shim","returned from Manager.Fini()");
    }

    public static String libraryVersion() {
        return Manager.getLibraryVersion();
    }

    public static void removeStore(Context context,OfflineStoreOptions options) throws OfflineStoreException {
        LODataError error = new LODataError();
        StoreInfo info = new StoreInfo();

        try {
    	    OfflineStoreLogger.setContext(context);
            if (options == null) {
				throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
            }

            // The name and path defaults match setupStoreWithOptions, so removing a store targets
            // the same files that opening with the same options would use.
            String storeName = (options.storeName != null && !options.storeName.isEmpty()) ? options.storeName
                    : DEFAULT_STORE_NAME;
            String storePath;
            if (options.storePath != null && !options.storePath.isEmpty()) {
                storePath = options.storePath;
            } else {
        	    // A context is needed only when no store path is given.
        	    if (context == null) {
        		    throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
        	    }
        	    storePath = context.getFilesDir().toString();
            }

            info.setStoreName(storeName);
            info.setStorePath(storePath);

            Manager.dropStore(info, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            // The native error and info objects are released on both success and failure.
            error.fini();
            info.fini();
        }
    }

    /**
     * Public method for checking if store is open and active.
     * 
     * @throws OfflineStoreException
     */
    public void checkOfflineStoreStatus() throws OfflineStoreException {
		// closed is checked first because a closed store also has open false. This way it reports
		// STORE_PREVIOUSLY_CLOSED rather than STORE_NOT_OPEN.
		if (closed.get()) {
			throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
		}
		if (!open.get()) {
			throw OfflineStoreException.createWithCode(ErrorCode.STORE_NOT_OPEN);
		}
    }

    /**
     * Closes the store. After this method is invoked the {@link OfflineStore} is no longer in a valid state and
     * subsequently called methods on it throw errors.
     * 
     * @throws OfflineStoreException if the store was already closed or closing fails
     */
    public void closeStore() throws OfflineStoreException {
        LODataError error = new LODataError();

        try {
    	    OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.CLOSING_STORE);
            // compareAndSet lets exactly one caller close the store; every later call throws
            // STORE_PREVIOUSLY_CLOSED.
            if (!closed.compareAndSet(false, true)) {
				throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
        	}
    	    // open is cleared before the native close, so checkOfflineStoreStatus rejects new
    	    // calls while the close runs.
    	    open.set(false);
            if (store != null) {
                store.close(error);			
            }
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            error.fini();
        }
    }

    /**
     * Create a streaming upload or download.
     * 
     * @param request
     *            {@link RequestSingle} representing the entire request you want to stream.
     * @return {@link StreamWriter} that can be used to write data for the request.
     * @throws OfflineStoreException
     */
    public StreamWriter createStreamWriter(RequestSingle request) throws OfflineStoreException {
        LODataError error = new LODataError();
        StreamWriter writer = null;

        // Native calls run under the read lock, so fini's write lock waits until they return
        // before the native store is released.
        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            writer = store.createStreamWriter(request, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }

        return writer;
    }

    /**
     * Gets the entity type matching the provided name.
     * 
     * @param entityTypeName
     *            Name of the entity type.
     * @return Metadata for the entity type.
     * @throws OfflineStoreException
     */
    public EntityType getEntityTypeByName(String entityTypeName) throws OfflineStoreException {
        LODataError error = new LODataError();
        EntityType entityType = null;

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            entityType = store.getEntityTypeByName(entityTypeName, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }

        return entityType;
    }

    /**
     * Parses a OData URI for entity set information. OData URIs can contain more information than just an entity set
     * but this only determines EntitySet. For example the URI service/root/BusinessPartner('foo') still determines an
     * {@link EntitySet} named BusinessPartner.
     * 
     * @param url
     *            URI to parse
     * @return Name of entity type extracted from the URI
     * @throws OfflineStoreException
     */
    public String determineEntityType(String url) throws OfflineStoreException {
        String type = null;
        LODataError error = new LODataError();
        EntitySet entitySet = null;

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            entitySet = store.getEntitySetFromURL(url, error);
    	    if (!error.isOK()) {
    		    throw OfflineStoreException.createWithError(error);
    	    }
            type = entitySet.getEntityType().getName();
        } finally {
            readLock().unlock();
            error.fini();
	    }

        return type;
    }

    /**
     * Parses a OData URI for entity set information. OData URIs can contain more information than just an entity set
     * but this only determines EntitySet. For example the URI service/root/BusinessPartner('foo') still determines an
     * {@link EntitySet} named BusinessPartner.
     * 
     * @param url
     *            URI to parse
     * @return Name of entity set extracted from the URI
     * @throws OfflineStoreException
     */
    public String determineEntitySet(String url) throws OfflineStoreException {
        String type = null;
        LODataError error = new LODataError();
        EntitySet entitySet = null;

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            entitySet = store.getEntitySetFromURL(url, error);
    	    if (!error.isOK()) {
    		    throw OfflineStoreException.createWithError(error);
    	    }
            type = entitySet.getName();
        } finally {
            readLock().unlock();
            error.fini();
	    }

        return type;
    }

    /**
     * Parses an URL and request Method to return the payload type expected from a server in response to the request. 
     * @param url URL to parse and determine payload type
     * @param method Method being used to invoke this payload (usually GET)
     * @return Payload type for the given parameters
     */
    public PayloadType determineODataType(String url, Method method) throws OfflineStoreException {
        PayloadType type;
        LODataError error = new LODataError();

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            type = store.getPayloadTypeFromURL(url, method, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }

        return type;
    }

    /**
     * Execute a batch of requests offline.
     * 
     * @param batch
     *            A set of operations to perform in this specified order. May contain zero elements but not null.
     * @return Responses for the operations.
     * @throws OfflineStoreException
     */
    public ResponseBatch exectueBatchRequest(RequestBatch batch) throws OfflineStoreException {
        ResponseBatch response = null;

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            if (batch == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
            }
            response = store.executeBatchRequest(batch);
        } finally {
            readLock().unlock();
        }

        return response;
    }

    /**
     * Execute a read on a media stream immediately.
     * 
     * @param request
     *            URL of the media stream to read.
     * @return Media stream read from the local store.
     * @throws OfflineStoreException
     *            if the request fails or does not return a media stream
     */
    public OfflineStoreMediaStream executeReadStreamRequest(URL request) throws OfflineStoreException {
    	RequestSingle requestSingle = new RequestSingle();
        Response response = null;

        OfflineStoreMediaStream retval = null;
        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
    	    // request must not be null; request.toString() throws NullPointerException before the
    	    // native store is called.
    	    requestSingle.init(request.toString(), Method.GET);
            response = store.executeRequest(requestSingle);
        	assert response != null;
            if(response.getResponseType() == ResponseType.ERR) {
                throw OfflineStoreException.createWithError(response.getError());
            }
            if (response.getResponseType() != ResponseType.MEDIA_STREAM) {
                throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }

            // The asserts only run when the JVM enables assertions.
            assert response.getStatusCode() >= 100;
            // The checks above already rule out every type except MEDIA_STREAM, so the switch only
            // builds the stream.
            switch(response.getResponseType()) {
            	case MEDIA_STREAM:
                    assert response.getStreamResult() != null;
            		retval = new OfflineStoreMediaStream(response);
            		break;
            	case ERR:
				default:
					throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }
        } finally {
    	    // A MEDIA_STREAM response is handed to the returned OfflineStoreMediaStream and left
    	    // open. Any other response is closed here, including an error response after its
    	    // exception has been built.
    	    if (response == null || response.getResponseType() != ResponseType.MEDIA_STREAM) {
    		    if (response != null) {
    			    response.close();
    			    response = null;
    	    	}
    	    }
    	    readLock().unlock();
    	    requestSingle.fini();
        }
        return retval;
    }

    /**
     * Execute a common {@link RequestSingle} offline.
     * 
     * @param request
     *            A {@link RequestSingle} representing just the single request you want executed.
     * @return Response from the Offline OData library
     * @throws OfflineStoreException
     */
    public Response executeRequest(RequestSingle request) throws OfflineStoreException {
    	Response response = null;
    	readLock().lock();
    	try {
    		checkOfflineStoreStatus();
    		response = store.executeRequest(request);
    		assert response != null;
            if(response.getResponseType() == ResponseType.ERR) {
            	OfflineStoreLogger.log(ClientLogLevel.ERROR, response.getError().getReason());
            }
    	} finally {
    		readLock().unlock();
    	}
    	// An ERR response is only logged and still returned. The caller has to check the response
    	// type and release the response.
    	return response;
    }

    /**
     * Closes the store if it is not closed yet and releases the conversation and the native store. The object must
     * not be used after this call.
     */
    public void fini() {
        // If another thread closes the store between this check and closeStore, the resulting
        // STORE_PREVIOUSLY_CLOSED is swallowed below.
        if (!closed.get()) {
            try {
                closeStore();
            } catch (OfflineStoreException ose) {
            	/* NOP */
            }
        }

        // The write lock waits for every reader to finish before the conversation and native store
        // are released.
        writeLock().lock();
        try {
            // Both fields are set to null, so a second fini releases nothing twice.
            if (conversation != null) {
                conversation.fini();
                conversation = null;
            }
            if (store != null) {
            	store.fini(null);
                store = null;
            }
        } finally {
            writeLock().unlock();
        }
    }

    /**
     * Push previously queued operations in the queue for execution on the server. If an operation in the queue fails
     * this method fails.
     * 
     * @param listener 
     * 		      listener to receive progress updates.
     * 			  You may specify null if you don't require on-going progress status information
     * @throws OfflineStoreException
     * 		       any exception during the upload
     * 			   For information about the type of Exception please use OfflineStoreException.getCode()
     */
    public void flushQueuedRequestsWithListener(AbstractOfflineStoreFlushListener listener) throws OfflineStoreException {
        LODataSyncProgressListener progressListener = null;
    	try {
            // Started is reported before the status check, so even a flush on a closed store
            // produces Started, Failed and Finished.
            if (listener != null) {
                // Inform the listener that a flush is starting
            	listener.offlineStoreFlushStarted(this);

                // Wrap the AbstractOfflineStoreFlushListener as a LODataSyncProgressListener
            	progressListener = new LODataSyncProgressListener() {
                    public void updateSyncProgress(ProgressStatus progress) {
                		listener.offlineStoreProgressUpdate(OfflineStore.this, progress);
    		        }
                };
    	    }

            // Perform the flush
    	    flushQueuedRequests(progressListener);

            if (listener != null) {
                listener.offlineStoreFlushSucceeded(this);
            }
        } catch (OfflineStoreException offlineStoreException) {
            if (listener != null) {
                listener.offlineStoreFlushFailed(this, offlineStoreException);
            }
            throw offlineStoreException;
        } finally {
            // Finished always comes last, after Succeeded or Failed.
            if (listener != null) {
                listener.offlineStoreFlushFinished(this);
            }
        }
    }

    /**
     * Fetch a metadata object in an easily inspectable format for the offline store.
     * 
     * @return Metadata object.
     * @throws OfflineStoreException
     */
    public Edm getEdm() throws OfflineStoreException {
        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            return store.getEdm();
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Get the Entity Data Model (metadata document) from the offline OData library store.
     * 
     * @return Entity Data Model
     */
    public String getMetadata() {
        // This is null until a successful open, and it is not cleared by closeStore or fini.
        return metadataStr;
    }

    /**
     * Obtain the read lock. While it is held the store is not modified by other threads; many threads may hold it
     * concurrently. It is used internally by most methods. Every lock() must be balanced by an unlock().
     * 
     * @return the read lock
     */
    public ReentrantReadWriteLock.ReadLock readLock() {
        return rwl.readLock();
    }

    /**
     * Obtain the write lock. Only one thread may hold it, and only when no read lock is held.
     * 
     * @return the write lock
     */
    private ReentrantReadWriteLock.WriteLock writeLock() {
        return rwl.writeLock();
    }

    /**
     * Returns whether the request queue of the store is empty.
     * 
     * @throws OfflineStoreException
     */
    public boolean getRequestQueueIsEmpty() throws OfflineStoreException {
        final LODataError error = new LODataError();
        boolean isEmpty = true;
        readLock().lock();
        try {
        	checkOfflineStoreStatus();
        	isEmpty = store.getRequestQueueIsEmpty(error);
    	    if (!error.isOK()) {
    		    throw OfflineStoreException.createWithError(error);
        	}
        } finally {
        	readLock().unlock();
        	error.fini();
        }
        return isEmpty;
    }

    /**
     * Fetch the service URL associated with this offline store.
     * 
     * @return Service URL uniquely representing this offline store
     */
    public String getServiceRoot() {
        // This is null until a successful open. It is taken from the native store, not from the
        // options.
        return this.serviceRoot;
    }

    /**
     * Open a store using the given store options to define any configurable properties. If a store matching the
     * given options does not exist one is created. This method synchronously does initial communication which may
     * take a while; progress and state changes are reported to the listener.
     * 
     * @param options
     *            {@link OfflineStoreOptions} instance defining the offline store to open
     * @param listener
     *            listener receiving state, progress and notification updates; may be null
     * @throws OfflineStoreException
     * 			  if an error occurs during store opening.
     */
    public void openStoreWithListener(OfflineStoreOptions options, AbstractOfflineStoreOpenListener listener)
			throws OfflineStoreException {

        LODataError error = new LODataError();
        StoreInfo info = new StoreInfo();

        OfflineStoreLogger.log(ClientLogLevel.INFO, "Version: " + OfflineStore.libraryVersion());    	
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.OPENING_STORE);

        // This check sits before the try, so a null options throws without any listener callback.
        if (options == null) {
            throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
        }

        try {
			// Concurrent opens are serialized here; the open and closed checks below run under the
			// monitor.
			synchronized (this) {

				if (open.get()) {
					throw OfflineStoreException.createWithCode(ErrorCode.STORE_ALREADY_OPEN);
				}

				if (closed.get()) {
					throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
				}
				// Must run before authURL is built, because it normalizes options.urlSuffix in
				// place.
				setupStoreWithOptions(options, info);

				store = Manager.createStore();
				
				this.conversationManager=options.conversationManager;
				this.conversation = new OfflineStoreHttpConversation(conversationManager);
				this.authURL=String.format("%s://%s:%s%s%s", options.enableHTTPS?"https":"http", options.host, options.port, options.urlSuffix,"/MobiLink/ServletAsync");
				// Authentication parameters are fetched up front only when no local database file
				// exists. An existing store is first opened with whatever authStreamParms holds,
				// which is "" on a new instance, and gets fresh ones only through the retry below.
				if (!localStoreExists(info)) {
						getAuthParams(false);
				}

				OfflineStoreE2ETrace trace=OfflineStoreE2ETrace.startTrace(context);
				try {  
					// The write lock is held across the native open and the metadata fetch, so
					// readers that pass checkOfflineStoreStatus never see a store without metadata
					// or service root.
					writeLock().lock();
					boolean retry=false;
					while (true) {
						/* Stream parameters: proxy, trace headers, authentication and native library location */
						String parms=getSystemProxyStreamParms() + trace.getTraceHeaders() + authStreamParms+getStreamLibraryLocationParms();
						store.open(	info, 
								parms,
								new LODataRequestErrorListenerImpl(this),
								new LODataStoreListenerImpl(this, listener), 
								new LODataLogListenerImpl(), error);

						// closeStore takes no lock and can run on another thread while the native
						// open is in progress. In that case the open ends quietly with a Closed
						// state instead of an error.
						if (this.closed.get()) {
							OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.STORE_STATE_CLOSED);
							if (listener != null) {						
								listener.offlineStoreStateChanged(this, OfflineStoreState.Closed);
							}
							return;
						}
					
						if(!error.isOK()) {

							/* Close and destroy this failed instance */
							store.close(null);
							store.fini(null);
							store = null;
	
							OfflineStoreException cause=OfflineStoreException.createWithError(error);
							// There is no retry for non-authentication errors, for a second
							// failure, or when there is no conversation manager to obtain new
							// parameters.
							if(!cause.isAuthRetryException()||retry||conversationManager==null) {
								// Retry only once, and only for authentication errors with a conversation manager.
								trace.requestFailed();
								throw cause;
							}
							
							/* If we are here it means the open failed so we may need to refresh the authStreamParms */
							getAuthParams(true);
							
							/* Clear the error and recreate the native store for the retry. */
							error.clear();
							// The error object is reused, so it is cleared before the retry;
							// otherwise the next isOK check would still see the old failure.
							store = Manager.createStore();

							retry=true;
							continue;
						}
						
						break;
					}

					/* Fetch metadata only after a successful store open operation */
					Response response = null;
					RequestSingle requestSingle = null;
					try {
						requestSingle=new RequestSingle();
						// The path is relative to the service root. The metadata is requested only
						// once the open has succeeded, and both native objects are released in the
						// finally block.
						requestSingle.init("/$metadata", Method.GET);
						response =store.executeRequest(requestSingle);
						if(response.getResponseType() == ResponseType.ERR) {
							throw OfflineStoreException.createWithError(response.getError());
						}
						this.metadataStr = response.getMetadataDocument();
					} finally {
        				if(response != null) {
							response.close();
        				}
        				if(requestSingle!=null)requestSingle.fini();
					}
					// The value comes from the native store after open, not from
					// options.serviceRoot.
					this.serviceRoot = this.store.getServiceRoot();
				} finally {
					writeLock().unlock();
					trace.endTrace("Open");
				}
		
				// open is set only after metadata and serviceRoot are filled in. Every other
				// public operation depends on this flag through checkOfflineStoreStatus.
				this.open.set(true);

				if (listener != null) {
					// closed is checked again because closeStore may have run on another thread
					// since the native open returned.
					if (this.open.get() && !this.closed.get())
						listener.offlineStoreStateChanged(this, OfflineStoreState.Open);
				}
			}
        } catch (OfflineStoreException offlineStoreException) {
            if (listener != null) {
                listener.offlineStoreOpenFailed(this, offlineStoreException);
		    }
            throw offlineStoreException;
		} finally {
        	error.fini();
        	info.fini();

			// These bits are OR-ed in by LODataStoreListenerImpl.storeNotification during the
			// native open. Checking them in finally reports them whether the open succeeded or
			// failed.
			if ((notifications & StoreNotification.PENDING_REFRESH.getValue()) != 0) {
				OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_DOWNLOAD);
				if (listener != null) {
					listener.offlineStoreNotification(this, OfflineStoreNotification.PendingRefresh);
				}
			}
			if ((notifications & StoreNotification.PENDING_FLUSH.getValue()) != 0) {
				OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_UPLOAD);
				if (listener != null) {
					listener.offlineStoreNotification(this, OfflineStoreNotification.PendingFlush);
				}
			}

			if (listener != null) {
				// A final DONE progress of zeros is always sent, followed by
				// offlineStoreOpenFinished, on success and on failure.
				listener.offlineStoreProgressUpdate(this, new ProgressStatus(ProgressState.DONE, 0, 0, 0));
				listener.offlineStoreOpenFinished(this);
			}
		}
    }

    /**
     * Refresh the store from the remote OData service. This method synchronously does the remote communication.
     * 
     * @param	serviceRoot
     * 			      Optional URL passed to the refresh; you may specify null.
     * @param listener
     *            listener to receive progress updates; may be null
     * @throws OfflineStoreException
     *            any exception during the refresh
     */
    public void refreshWithListener(String serviceRoot, AbstractOfflineStoreRefreshListener listener) throws OfflineStoreException {
        LODataSyncProgressListener progressListener = null;
    	try {
    		if (listener != null) {
                // Inform the listener that a refresh is starting
                listener.offlineStoreRefreshStarted(this);

                // Wrap the AbstractOfflineStoreRefreshListener as a LODataSyncProgressListener
                progressListener = new LODataSyncProgressListener() {
                    public void updateSyncProgress(ProgressStatus progress) {
                        listener.offlineStoreProgressUpdate(OfflineStore.this, progress);
    		        }
                };
    		}

            // Perform the refresh
            refresh(serviceRoot, progressListener);
    		
    		// Succeeded is reported only after refresh returns without an exception.
    		if (listener != null) {
                listener.offlineStoreRefreshSucceeded(this);
    		}
        } catch (OfflineStoreException offlineStoreException) {
            if (listener != null) {
                listener.offlineStoreRefreshFailed(this, offlineStoreException);
            }
            throw offlineStoreException;
    	} finally {
            // Finished always comes last, after Succeeded or Failed.
            if (listener != null) {
                listener.offlineStoreRefreshFinished(this);
            }
        }
    }

    /**
     * Register a resource to be downloaded locally.
     * 
     * @param requestName
     *            Local name for the stream in question. Should be unique within this offline store.
     * @param url
     *            URL of the resource to retrieve, usually an OData media stream.
     */
    public void registerStreamRequest(String requestName,  String url) throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.REGISTERING_STREAM_REQUEST, requestName, url);
        LODataError error = new LODataError();

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            store.registerStreamRequest(requestName, url, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
            }
        } finally {
            readLock().unlock();
            error.fini();
        }
    }

    /**
     * Set the listener notified of failed modify requests
     */
    public void setRequestErrorListener(LODataRequestErrorListener requestErrorListener) {
        this.requestErrorListener = requestErrorListener;
    }

    /**
     * Unregister a previously registered resource.
     * 
     * @param requestName
     *            Unique name for the stream to remove
     * @throws OfflineStoreException
     */
    public void unregisterStreamRequest(String requestName) throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UNREGISTERING_STREAM_REQUEST, requestName);
        LODataError error = new LODataError();

        readLock().lock();
        try {
    	    checkOfflineStoreStatus();
            store.unregisterStreamRequest(requestName, error);
            if (!error.isOK()) {
                throw OfflineStoreException.createWithError(error);
        	}
        } finally {
        	readLock().unlock();
            error.fini();
        }
    }

    /**
     * Push previously queued operations in the queue for execution on the server. An authentication failure is
     * retried once with fresh authentication parameters.
     */
    private void flushQueuedRequests(LODataSyncProgressListener listener)
		    throws OfflineStoreException {

	    OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UPLOADING_QUEUED_REQUESTS);
    	OfflineStoreE2ETrace trace=OfflineStoreE2ETrace.startTrace(context);
        LODataError error = new LODataError();

        // The read lock is held for the whole loop, including the authentication fetch and the
        // retry.
        readLock().lock();
        boolean retry=false;
        try {
            while(true) {
	        	// The status is checked on every iteration, so a retry stops if the store was
	        	// closed meanwhile.
	        	checkOfflineStoreStatus();
	
	        	// This fetches only when authStreamParms is empty. After a forced refresh below it
	        	// does nothing, so the retry uses the new parameters.
	        	getAuthParams(false);			
	        	
	        	// Each part ends with ";" or is empty, so the concatenation forms one
	        	// semicolon-separated parameter list. Trace headers are read again on every
	        	// attempt.
	        	String parms=getSystemProxyStreamParms() + trace.getTraceHeaders() + authStreamParms +getStreamLibraryLocationParms();
	        	store.flushQueuedRequests(parms, error, listener);
		        if (!error.isOK()) {
		        	OfflineStoreException cause=OfflineStoreException.createWithError(error);
		        	// Same retry rule as in openStoreWithListener: one retry, and only for
		        	// authentication errors when a conversation manager is present.
		        	if(!cause.isAuthRetryException()||retry||conversationManager==null) {
						// Retry only once, and only for authentication errors with a conversation manager.
		        		trace.requestFailed();
		        		throw cause;
		        	}
		        	getAuthParams(true);
		        	error.clear();
		        	retry=true;
			        continue;
		        }
	        	break;
            }
        } finally {
	        /* Be sure to signal done regardless of what happened */
        	readLock().unlock();
        	// The nested finally makes sure the trace is ended even if the listener's progress
        	// callback throws.
        	try {
	        	if (listener != null) {
			        listener.updateSyncProgress(new ProgressStatus(ProgressState.DONE, 0, 0, 0));
	        	}
		        error.fini();
        	} finally {
        		trace.endTrace("Flush");
        	}
        }
	    OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_UPLOAD);
    }

    private void getAuthParams(boolean force) throws OfflineStoreException {
    	// Synchronizing on this serializes the fetch with openStoreWithListener, which holds the
    	// same monitor for its whole body, so authStreamParms is not replaced halfway through an
    	// open.
    	synchronized(this) {
        	// The open path calls this while its own thread holds the write lock.
        	// ReentrantReadWriteLock lets the write-lock holder also take the read lock, so this
        	// call does not block there.
        	readLock().lock();
        	try {
		        if (closed.get()) {
		            throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
		        }
		        // Fetched only when forced or not yet set. The constructor sets authStreamParms to
		        // "", so the first call always fetches, and a retry passes force to replace
		        // parameters the server refused.
		        if (force||authStreamParms==null||authStreamParms.length()==0) { //only fetch if needed.
		        	authStreamParms=conversation.getAuthStreamParams(authURL);
		        }
        	} finally {
        		readLock().unlock();
        	}
    	}
    }

    private String getStreamLibraryLocationParms() {
    	if(_stream_library_location==null) return "";
    	// For a library directory /x/lib this gives "_stream_library_location=/x/lib;".
    	return "_stream_library_location="+_stream_library_location+";";
    }
    private String getSystemProxyStreamParms() {
		/* Pass the first system proxy for the authentication URL, if any, as stream parameters */
    	List<Proxy> plist=ProxySelector.getDefault().select(URI.create(authURL));
    	for(Proxy proxy:plist) {
    		// NO_PROXY ends the search, so proxies listed after a direct entry are ignored.
    		if(proxy==Proxy.NO_PROXY) {
    			break;
    		}
    		SocketAddress sa=proxy.address();
    		if(sa instanceof InetSocketAddress) {
    			InetSocketAddress isa=(InetSocketAddress)sa;
    			// For a proxy at h:8080 this gives "proxy_host=h;proxy_port=8080;".
    			return String.format("proxy_host=%s;proxy_port=%d;",isa.getHostName(),isa.getPort());
    		}
    	}
		return "";
    }
    private boolean localStoreExists(StoreInfo info) {
    	// For a store named "localstore" this checks <storePath>/localstore.udb.
    	String fn=info.getStorePath()+File.separator+info.getStoreName()+".udb";
    	File f=new File(fn);
    	return f.exists();
    }
    
    private void logOption(String option, String value, String logValue) {
        if (value != null) {
	        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION, option, logValue);
        } else {
	        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION_NOT_SET, option);
        }
    }

    private void logOption(String option, String value) {
        logOption(option, value, value);
    }

    private void refresh(String serviceRoot, LODataSyncProgressListener listener)
			throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.DOWNLOADING_STORE);
        OfflineStoreE2ETrace trace=OfflineStoreE2ETrace.startTrace(context);
        LODataError error = new LODataError();

        readLock().lock();
        boolean retry=false;
        try {
        	while (true) {
	        	// The status is checked on every iteration, so a retry stops if the store was
	        	// closed meanwhile.
	        	checkOfflineStoreStatus();

    			getAuthParams(false);
	        	String parms=getSystemProxyStreamParms() + trace.getTraceHeaders() + authStreamParms+getStreamLibraryLocationParms();
		    	store.refresh(serviceRoot, parms, error, listener);
		        if (!error.isOK()) {          
		        	OfflineStoreException cause=OfflineStoreException.createWithError(error);
		        	// Same retry rule as flush and open: one retry, and only for authentication
		        	// errors when a conversation manager is present.
		        	if(!cause.isAuthRetryException()||retry||conversationManager==null) {
						// Retry only once, and only for authentication errors with a conversation manager.
		        		trace.requestFailed();
		        		throw cause;
		        	}
		        	getAuthParams(true);
		        	// The error object is reused, so it is cleared before the retry.
		        	error.clear();
		        	retry=true;
		        	continue;
		        }
		        break;
        	}
        } finally {
            readLock().unlock();
            /* Be sure to give final result */
            try {
	        	// DONE is sent whether the refresh succeeded or threw.
	        	if (listener != null) {
			        listener.updateSyncProgress(new ProgressStatus(ProgressState.DONE, 0, 0, 0));
	        	}
		        error.fini();
            } finally {
            	trace.endTrace("Refresh");
            }
        }
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_DOWNLOADING_STORE);
    }

	/**
	 * Logs the provided options and copies them into the StoreInfo object. If the store name or store path
	 * is not provided the default name or the application files directory is used. Normalizes the URL suffix
	 * in the options afterwards.
	 * 
	 * @param options
	 *            the store options that have been provided
	 * @param info
	 *            the store info object that the options will be saved within
	 * @throws OfflineStoreException 
	 */
	private void setupStoreWithOptions(OfflineStoreOptions options, StoreInfo info) throws OfflineStoreException {

		if (options.conversationManager == null) {
			OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.SHIM_CONV_MANAGER_NOT_PROVIDED);
		}
		// A missing conversation manager or encryption key is only logged as a warning; opening
		// continues.
		if (options.storeEncryptionKey == null || options.storeEncryptionKey.isEmpty()) {
			OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.ENCRYPT_KEY_NOT_PROVIDED);
		}
		String storeName = (options.storeName != null && !options.storeName.isEmpty()) ? options.storeName
						: DEFAULT_STORE_NAME;
        String storePath;
        if (options.storePath != null && !options.storePath.isEmpty()) {
            storePath = options.storePath;
        } else {
			if (context == null) {
				throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
		    }
		    storePath = context.getFilesDir().toString();
        }

		logOption("serviceRoot", options.serviceRoot);
		logOption("storeName", options.storeName);
		logOption("storePath", options.storePath);
		// The key itself is never logged; "***" appears when a key is set.
		logOption("storeEncryptionKey", options.storeEncryptionKey, "***");
		logOption("host", options.host);
		logOption("port", options.port);
		logOption("urlSuffix", options.urlSuffix);
		logOption("extraStreamParms", options.extraStreamParms);
		logOption("enableRepeatableRequests", options.enableRepeatableRequests ? "true" : "false");
		logOption("enableHTTPS", options.enableHTTPS ? "true" : "false");
		logOption("pageSize", String.valueOf(options.pageSize));

		// This first pass only logs; the defining requests are added to info further down.
		for (DefiningRequest dr : options.getDefiningRequests()) {
			OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_DEFINING_QUERY, dr.getName(), dr.getURL(),
			    String.valueOf(dr.getRetrieveStreams()));
		}
		// Header and cookie values may carry credentials, so only their names are logged.
		for (String header : options.customHeaders.keySet()) {
			OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_HEADER, header, "***");
		}
		for (String cookie : options.customCookies.keySet()) {
			OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_COOKIE, cookie, "***");
		}

		// Optional fields are copied only when set; unset ones keep whatever the new StoreInfo
		// holds.
		if(options.serviceRoot!=null) info.setServiceRoot(options.serviceRoot);
		if(options.storeEncryptionKey!=null) info.setStoreEncryptionKey(options.storeEncryptionKey);
		if(options.host!=null) info.setHost(options.host);
		if(options.urlSuffix!=null) info.setURLSuffix(options.urlSuffix);
		if(options.extraStreamParms!=null) info.setExtraStreamParms(options.extraStreamParms);
		
		info.setStoreName(storeName);
		info.setStorePath(storePath);
		// options.port must be a decimal string. Otherwise Integer.parseInt throws
		// NumberFormatException, which is not an OfflineStoreException.
		info.setPort(Integer.parseInt(options.port));
		info.setEnableHttps(options.enableHTTPS);
        info.setEnableRepeatableRequests(options.enableRepeatableRequests);
		info.setPageSize(options.pageSize);

        LODataError error = new LODataError();
        try {

            // The loop stops at the first entry the native side rejects. The shared error object
            // is checked after each add because it is reused.
            for (DefiningRequest dr : options.getDefiningRequests()) {
			    info.addDefiningRequest(dr.getName(), dr.getURL(), dr.getRetrieveStreams(), error);
	                if (!error.isOK()) {
	                    throw OfflineStoreException.createWithError(error);
	                }
	            }

	            for (String header : options.customHeaders.keySet()) {
			    info.addCustomHeader(header, options.customHeaders.get(header), error);
	                if (!error.isOK()) {
	                    throw OfflineStoreException.createWithError(error);
	                }
	            }

	            for (String cookie : options.customCookies.keySet()) {
			    info.addCustomCookie(cookie, options.customCookies.get(cookie), error);
	                if (!error.isOK()) {
	                    throw OfflineStoreException.createWithError(error);
	                }
	            }

        } finally {
            error.fini();
        }

		// This normalization runs after the suffix was copied into info, so only later readers of
		// options.urlSuffix, such as authURL, see the normalized form. The caller's options object
		// is changed: "abc/" becomes "/abc", "/" becomes "", and "" stays "".
		if (options.urlSuffix == null || "/".equals(options.urlSuffix)) {
			/* A null or "/" suffix becomes an empty suffix */
			options.urlSuffix = "";
		} else if (options.urlSuffix.length() > 0) {
			/* Strip a trailing "/" and make sure the suffix starts with "/" */
			if(options.urlSuffix.endsWith("/")) {
				options.urlSuffix = options.urlSuffix.substring(0, options.urlSuffix.length() - 1);
			}
			if(!options.urlSuffix.startsWith("/")) {
			    options.urlSuffix = "/" + options.urlSuffix;
			}
		}
	}
	
	private static final class LODataStoreListenerImpl implements LODataStoreListener {
		
		private final OfflineStore offlineStore;
		private final AbstractOfflineStoreOpenListener storeOpenListener;
		
		private LODataStoreListenerImpl(OfflineStore offlineStore, AbstractOfflineStoreOpenListener storeOpenListener) {
			this.offlineStore = offlineStore;
			this.storeOpenListener = storeOpenListener;
		}

		@Override
		public void storeOpenStateChanged(StoreState state) {
			// Only the intermediate states are forwarded to the listener; open and closed are reported by the open method.
			MessageCode message = MessageCode.STORE_STATE_OPENING;
			// These defaults apply only to states that are not forwarded. Nothing is logged either
			// when there is no open listener.
			OfflineStoreState oe = OfflineStoreState.Closed;
			boolean isOpenOrCloseState = false;
			if (storeOpenListener != null) {
				switch (state) {
					case OPENING:
						message = MessageCode.STORE_STATE_OPENING;
						oe = OfflineStoreState.Opening;
						// isOpenOrCloseState is true only for OPENING, INITIALIZING, POPULATING
						// and DOWNLOADING.
						isOpenOrCloseState = true;
						break;
					case INITIALIZING:
						message = MessageCode.STORE_STATE_INITIALIZING;
						oe = OfflineStoreState.Initializing;
						isOpenOrCloseState = true;
						break;
					case POPULATING:
						message = MessageCode.STORE_STATE_INITIAL_COMMUNICATION;
						oe = OfflineStoreState.Populating;
						isOpenOrCloseState = true;
						break;
					case DOWNLOADING:
						message = MessageCode.STORE_STATE_DOWNLOADING;
						oe = OfflineStoreState.Downloading;
						isOpenOrCloseState = true;
						break;
					case OPEN:
						message = MessageCode.STORE_STATE_OPEN;
						oe = OfflineStoreState.Open;
						isOpenOrCloseState = false;
						break;
					case ERR:
						message = MessageCode.STORE_STATE_ERROR;
						oe = OfflineStoreState.Closed;
						isOpenOrCloseState = false;
						break;
					default:
						// With assertions enabled, an unknown state fails here; otherwise it is
						// treated like ERR.
						assert (false);
						message = MessageCode.STORE_STATE_ERROR;
						oe = OfflineStoreState.Closed;
						isOpenOrCloseState = false;
						break;
				}

				OfflineStoreLogger.log(ClientLogLevel.INFO, message);
				if (isOpenOrCloseState) {
					storeOpenListener.offlineStoreStateChanged(offlineStore, oe);
				}
			}
		}

		@Override
		public void storeNotification(StoreNotification note) {
			// Bits are only ever added here, and openStoreWithListener reads them in its finally
			// block.
			offlineStore.notifications = (offlineStore.notifications  | note.getValue());
		}
	    
		@Override
	    public void updateSyncProgress(ProgressStatus progress) {
	    	if (storeOpenListener != null) {
				storeOpenListener.offlineStoreProgressUpdate(offlineStore, progress);
	        }
	    }
    }
	
	private static final class LODataLogListenerImpl implements LODataLogListener {

		@Override
		public ClientLogLevel getClientLogLevel() {
			return OfflineStoreLogger.getClientLogLevel();
		}
		
		@Override
		public void log(ClientLogLevel logLevel, String message) {
			OfflineStoreLogger.log(logLevel, message);
		}
	}
	
	private static final class LODataRequestErrorListenerImpl implements LODataRequestErrorListener {
		
		private final OfflineStore offlineStore;
		
		public LODataRequestErrorListenerImpl(OfflineStore offlineStore) {
			this.offlineStore=offlineStore;
		}

		@Override
		public void requestFailed(ModifyRequestFailure failure) {
			OfflineStoreException.createWithRequestFailure(failure);
            // The field is read at each failure, so a listener set with setRequestErrorListener
            // after the open still receives later failures.
            if (offlineStore.requestErrorListener != null) {
            	offlineStore.requestErrorListener.requestFailed(failure);
            }
		}
	}
}
