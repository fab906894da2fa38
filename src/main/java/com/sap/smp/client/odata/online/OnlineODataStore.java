package com.sap.smp.client.odata.online;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.ODataStoreAsync;
import com.sap.smp.client.odata.store.ODataStoreSync;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.odataonline.ComponentVersion;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the ODataStore interface for online requests that are strictly based on the server and does not allow the use of a cache.
 * To get an OnlineODataStore instance, call one of the {@link #open(android.content.Context, java.net.URL, HttpConversationManager, OnlineStoreOptions) open} static methods.
 * 
 * @deprecated
 */
@Deprecated
public class OnlineODataStore implements ODataStoreAsync, ODataStoreSync {
	
	private static final String LOGGER_ID = "com.sap.smp.odataonline";
	
	static final String IID_ODATAREQ = "__odata_odataRequest";
	
	private final URL baseUrl;
	private final Context context;
	private final HttpConversationManager conversationManager;
	private final ODataMetadata metadata;
	private final CsdlDocument csdl;
	private final PayloadFormatEnum requestFormat;
	private final ODataContentIdLocationsEnum contentIdLocation;

	private boolean closed = false;

	private static ClientLogger logger;

	static ClientLogger getLogger() {
		if (logger == null) {
			throw new IllegalStateException("OnlineODataStore is not open. The store must be open before logger can be used.");
		}
		return logger;
	}
	
	/**
	 * Sets the OnlineODataStore format - PayloadFormatEnum.JSON or PayloadFormatEnum.XML
	 */
	public enum PayloadFormatEnum {
		Default, XML, JSON
	}

	/**
	 * Sets the Batch content location - ContentIdLocationMultipart (default) or ContentIdLocationSingle
	 */
	public enum ODataContentIdLocationsEnum {

		/**
		 * Default, resolved to ContentIdLocationMultipart.
		 */
		Default,

		/**
		 * A Batch request for change insert, update, delete are requested in separate list beneath changeset in multipart.
		 **/
		ContentIdLocationMultipart,
		
		/**
		 * A Batch request for change insert, update, delete are requested in changeset object as single content.
		 **/
		ContentIdLocationSingle
	}

	/**
	 * Passes the options to open an OnlineODataStore instance and are the parameter to one of the {@link #open(android.content.Context, java.net.URL, HttpConversationManager, OnlineStoreOptions) open} static methods.
	 */
	public static class OnlineStoreOptions {

		/** Sets the payload format. If format is Default, XML is used for versions up to 3.0, JSON otherwise. */
		public PayloadFormatEnum format = OnlineODataStore.PayloadFormatEnum.Default;

		/** Indicates if the cache is used. This parameter is optional. The default is false. */
		public boolean useCache = false;

		/** Downloads the metadata. This parameter is optional. The default is true. */
		public boolean forceMetadataDownload = true;

		/** The maximum cache size. This parameter is optional. The default is 16384. */
		public long maximumCacheSize = 16384;

		/** The cache cleanup threshold. This parameter is optional. The default is 60. */
		public int cacheCleanupTreshold = 60;
		
		/** The encryption key for the cache. */
		public String cacheEncryptionKey;
		
		/** Sets the Batch content location */
		public ODataContentIdLocationsEnum contentIdLocation = OnlineODataStore.ODataContentIdLocationsEnum.Default;

		/** Creates options with the given payload format. */
		public OnlineStoreOptions(PayloadFormatEnum format) {
			this.format = format;
		}

		/** Default constructor. */
		public OnlineStoreOptions() {
			this(PayloadFormatEnum.Default);
		}

	}

	/**
	 * Retry count and timeout for synchronous calls, and the thread pool executor for online store creation processes
	 */
	private final static int SYNC_CALL_RETRY_COUNT = 10;
	private final static long SYNC_CALL_TIMEOUT = 60000;
	private static final ThreadPoolExecutor storeCreatorThreadPool;
	
	static {
		ThreadFactory factory = new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final Thread thread = new Thread(r);
				final String name = "com.sap.smp.client.odata.OnlineODataStore.openerThread-" + thread.getId();
				if (logger != null && ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
					logger.logDebug("Starting new opener thread: " + name);
				}
				thread.setName(name);
				return thread;
			}
		};
		
		// Allow concurrent store openings of max 5
		storeCreatorThreadPool = new ThreadPoolExecutor(0, 5, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), factory);
	}
	
	/**
	 * This listener is passed to the {@link OnlineODataStore#open(android.content.Context, URL, HttpConversationManager, OpenListener, OnlineStoreOptions) open} method.
	 * It notifies the caller if the store is available for use.
	 * 
	 */
	public interface OpenListener {
		/**
		 * Signals that the store is available.
		 * @param store The opened store.
		 */
		void storeOpened(OnlineODataStore store);
		/**
		 * This method is alternative to storeOpened and provides an error code as a reason for the failure.
		 *
		 * @param exception The occurred exception.
		 */
		void storeOpenError(ODataException exception);
	}

	/**
	 * Construction.
	 * 
	 * @param context The Android context.
	 * @param conversationManager HttpConversationManager to use in intializing store.
	 * @param url The URL of the ODataStore that was passed in to the open method.
	 * @param metadata ODataMetadata instance initialized with metadata information for the datastore.
	 * @param csdl CsdlDocument initialized with metadata information for the datastore.
	 * @param options Optional parameters to control store format and batch content id location.
	 * @throws ODataContractViolationException on API contract violation
	 */
	OnlineODataStore(Context context, HttpConversationManager conversationManager, URL url, ODataMetadata metadata,
			CsdlDocument csdl, OnlineStoreOptions options) throws ODataContractViolationException {

		baseUrl = url;
		this.context = context;
		this.conversationManager = conversationManager;
		this.metadata = metadata;
		this.csdl = csdl;

		closed = false;

		// Format only specified currently if on the OnlineStoreOptions
		if ((options == null) || options.format == PayloadFormatEnum.Default) {
			// Set the format based on ODATA version if not specified
			if (csdl.getVersionCode() <= 300) {
				requestFormat = PayloadFormatEnum.XML;
			}
			else {
				requestFormat = PayloadFormatEnum.JSON;
			}
		}
		else {
			requestFormat = options.format;
		}
		
		// Set Content Id default value.
		if ((options != null) && options.contentIdLocation != OnlineODataStore.ODataContentIdLocationsEnum.Default) {
			contentIdLocation = options.contentIdLocation;
		}
		else {
			contentIdLocation = OnlineODataStore.ODataContentIdLocationsEnum.ContentIdLocationMultipart;
		}
	}

	/** Asynchronous open ODataStore method
	 * @param context Android context
	 * @param url URL of odata endpoint
	 * @param conversationManager Conversation manager to use for store
	 * @param listener OpenListener used to asynchronously access new store
	 * @param options Store options
	 * @throws ODataContractViolationException if caller has violated the method contract
	 * @return Object used to reference this request, which can be used to cancel the request
	 */
	public static ODataStoreOpenExecution open(final Context context, final URL url,
			final HttpConversationManager conversationManager, final OpenListener listener,
			final OnlineStoreOptions options) throws ODataContractViolationException {

		boolean infoTextFlag = false;
		
		//  ensure that we log the component versions if we can
		try {
			//  try to initialize logger
			logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);
			
			//  try to log the component versions if the logger is enabled
			if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
				getLogger().logInfo(ComponentVersion.getAllInfo());
				getLogger().logInfo(com.sap.smp.client.version.xscriptparser.ComponentVersion.getAllInfo());
				infoTextFlag = true;							
			}
		} 
		finally {
			//  If we were not able to log the component info, log it to LogCat
			if (!infoTextFlag) {
				Log.i(LOGGER_ID, ComponentVersion.getAllInfo());
				Log.i(LOGGER_ID, com.sap.smp.client.version.xscriptparser.ComponentVersion.getAllInfo());
			}
		}

		if (listener == null) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingStoreListener);
		}

		if (url == null) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingURL);
		}

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo(
					new StringBuilder().append("Submitting task to thread pool opening a new OnlineODataStore: ")
							.append("url = '").append(url)
							.append("', options.format = '").append((options != null) ? options.format : "<option argument is null, default: PayloadFormatEnum.Default>")
							.append("', options.useCache = '").append((options != null) ? options.useCache : "<option argument is null, default: false>")
							.append("'")
							.toString());
		}

		// If options are not provided set defaults
		OnlineStoreOptions localOptions = options == null ? new OnlineStoreOptions() : options;
		if (localOptions.useCache && openedStoresWithCache.get(url) != null) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreAlreadyOpen);
		}

		OpenExecution storeCreator = new OpenExecution(context, url, conversationManager, listener, localOptions);
		storeCreatorThreadPool.execute(storeCreator);
		
		return storeCreator;
	}
	
	/** Synchronous open ODataStore method
	 * @param context Android context
	 * @param url URL of odata endpoint
	 * @param conversationManager Conversation manager to use for store
	 * @param options Store options
	 * @return Online Store instance
	 * @throws ODataException on store connection or processing error
	 */
	public static OnlineODataStore open(final Context context, final URL url,
			final HttpConversationManager conversationManager,
			final OnlineStoreOptions options) throws ODataException {
		
		ODataStoreOpenListener listener = new ODataStoreOpenListener();
		open(context, url, conversationManager, listener, options);
		
		int retryCount = SYNC_CALL_RETRY_COUNT;
		do {
			try {
				if (listener.waitForResults(SYNC_CALL_TIMEOUT)) {
					if (listener.getException() == null) {
						return listener.getStore();
					}
					else if (listener.getException() != null) {
						throw listener.getException();
					}
				}
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e);
			}
		}
		while (--retryCount > 0);
		
		throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError);
	}
 
	/**
	 * @return baseURL for this store
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * General ODataRequest scheduling method. Use the specialized schedule calls instead of this method whenever possible.
	 * 
	 * @param request the request object
	 * @param listener request progress callback handler
	 * @return request execution control
	 * @throws ODataContractViolationException if caller has violated the method contract
	 */
	@Override
	public ODataRequestExecution scheduleRequest(final ODataRequestParam request, final ODataRequestListener listener)
			throws ODataContractViolationException {

		if (request == null) {
			throw new IllegalArgumentException("request is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}
		if (ETMChecker.isETMPresent()) {
			ElapsedTimeMeter.getInstance().start(IID_ODATAREQ, "OData Request", false);
		}

		ODataRequestExecution execution;

		if (request instanceof ODataRequestParamSingle) {
			final ODataRequestParamSingle requestSingle = (ODataRequestParamSingle) request;

			// Optimization: If the request is for the metadata, return the store's metadata without communicating with backend
			if (requestSingle.getResourcePath() != null
					&& requestSingle.getResourcePath().equals("$metadata")) {
				ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(requestSingle);
				requestExecution.setStatus(ODataRequestExecution.Status.Complete);
				requestExecution.setResponse(new ODataResponseSingleDefaultImpl(ODataPayload.Type.Metadata, metadata,
						new HashMap<ODataResponse.Headers, String>(), null));
				listener.requestServerResponse(requestExecution);
				listener.requestFinished(requestExecution);
				execution = requestExecution;
			}
			else {
				ODataOnlineStrategyAsync onlineStrategy = new ODataOnlineStrategyAsync(context, conversationManager, csdl, baseUrl);
				execution = onlineStrategy.scheduleRequest(requestSingle, listener, requestFormat);
			}
		}
		else if (request instanceof ODataRequestParamBatch) {
			ODataRequestParamBatch requestBatch = (ODataRequestParamBatch) request;
			String httpPath = baseUrl.toString();
			String resourcePath;
			if (httpPath.endsWith("/")) {
				resourcePath = baseUrl.toString() + "$batch";
			}
			else {
				resourcePath = baseUrl.toString() + "/$batch";
			}

			ODataBatchImplAsync batch = new ODataBatchImplAsync(context, conversationManager, csdl, baseUrl, contentIdLocation);
			execution = batch.scheduleRequest(requestBatch, listener, resourcePath, requestFormat);
		}
		else {
			throw new UnsupportedOperationException();
		}

		return execution;
	}

	@Override
	public ODataEntity allocateProperties(final ODataEntity entity, final ODataStore.PropMode mode) throws ODataException {

		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}

		EntityType entityType;
		try {
			entityType = csdl.getEntityType(entity.getEntityType());
		}
		catch (RuntimeException ex) {
			if (ODataAPIBridge.isXScriptException(ex)) {
				throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, ex);
			}
			else {
				throw ex;
			}
		}
		PropertyInfoList propertyInfos = entityType.getStructuralProperties();

		ODataPropMap properties = entity.getProperties();
		for (int i = 0; i < propertyInfos.length(); i++) {
			PropertyInfo pi = propertyInfos.get(i);
			if (pi != null) {
				Object value = getDefaultValue(pi);
				switch (mode) {
				case All:
					properties.put(pi.getName(), new ODataPropertyDefaultImpl(pi.getName(), value));
					break;
				case Keys:
					if (pi.isKey()) {
						properties.put(pi.getName(), new ODataPropertyDefaultImpl(pi.getName(), value));
					}
					break;
				case Mandatory:
					if (!pi.isNullable()) {
						properties.put(pi.getName(), new ODataPropertyDefaultImpl(pi.getName(), value));
					}
					break;
				case Optional:
					if (pi.isNullable()) {
						properties.put(pi.getName(), new ODataPropertyDefaultImpl(pi.getName(), value));
					}
					break;
				default:
					break;
				}
			}
		}
		return entity;
	}

	/**
	 * Retrieve the default value of a property as specified in the $metadata. If not available
	 * the OData types default value is used.
	 * 
	 * @param pi
	 * @return the default value as Java type
	 */
	private Object getDefaultValue(final PropertyInfo pi) {
		Object value = null;
		if (pi != null) {
			DataValue dataValue = pi.getDefaultValue();
			if (dataValue != null) {
				try {
					value = ODataAPIBridge.inst.convertDataFromXScript(dataValue);
				}
				catch (Exception ex) {
					// use null as the value if the attempt to convert the default value from xscript throws an exception
					value = null;
				}
			}
			else {
				// execution path when there is no "defaultValue" attribute in the $metadata for the property

				DataType propertyType = pi.getDataType();
				if (propertyType != null && !propertyType.isComplex()) {
					// type codes of the xscript DataType
					switch (propertyType.getCode()) {
					case 1:
						value = "";
						break;
					case 3:
						value = Boolean.FALSE;
						break;
					case 4:
						value = new Character('\u0000');
						break;
					case 5:
						value = new Byte((byte) 0);
						break;
					case 6:
						value = new Short((short) 0);
						break;
					case 7:
					case 9:
						value = new Integer(0);
						break;
					case 8:
						value = new Long(0);
						break;
					case 10:
						value = new BigDecimal(0);
						break;
					case 11:
						value = new Float(0.0F);
						break;
					case 12:
						value = new Double(0.0);
						break;
					default:
						break;
					}
				}
			}
		}

		return value;
	}

	@Override
	public ODataEntity allocateNavigationProperties(final ODataEntity entity) throws ODataParserException {

		EntityType entityType;
		try {
			entityType = csdl.getEntityType(entity.getEntityType());
		}
		catch (RuntimeException ex) {
			if (ODataAPIBridge.isXScriptException(ex)) {
				throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, ex);
			}
			else {
				throw new ODataParserException(ODataParserException.ErrorCode.InternalError, ex);
			}
		}
		PropertyInfoList navigationInfos = entityType.getNavigationProperties();
		for (int i = 0; i < navigationInfos.length(); i++) {
			PropertyInfo pi = navigationInfos.get(i);
			String navPropertyName = pi.getName();
			ODataNavigationProperty navProperty = new ODataNavigationPropertyDefaultImpl();
			entity.setNavigationProperty(navPropertyName, navProperty);
		}

		return entity;
	}

	@Override
	public ODataRequestExecution scheduleReadEntitySet(final String resourcePath, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntitySet started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ? 
						decorateRequestListener(listener, ODataPayload.Type.EntitySet) : listener);
	}

	@Override
	public ODataRequestExecution scheduleReadEntity(final String resourcePath, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntity started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Entity) : listener);
	}

	@Override
	public ODataRequestExecution scheduleReadEntity(final ODataEntity entity, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(entity.getResourcePath());
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntity started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Entity) : listener);
	}

	@Override
	public ODataRequestExecution scheduleCreateEntity(final ODataEntity entity, final String collectionPath, 
			final ODataRequestListener listener, final Map<String, String> options) throws ODataContractViolationException {

		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (collectionPath == null) {
			throw new IllegalArgumentException("collectionPath is null");
		}
		if (baseUrl == null) {
			throw new IllegalStateException("Base URL is null!");
		}

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleCreateEntity started.");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Create);
		requestParam.setResourcePath(collectionPath);
		requestParam.setPayload(entity);
		requestParam.setOptions(options);

		return scheduleRequest(requestParam, decorateRequestListener(listener, ODataPayload.Type.Entity));
	}

	@Override
	public ODataRequestExecution scheduleUpdateEntity(final ODataEntity entity, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		if (baseUrl == null) {
			throw new IllegalStateException("Entity or base URL is null!");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Update);
		requestParam.setResourcePath(entity.getEditResourcePath());
		requestParam.setPayload(entity);
		requestParam.setOptions(options);
		requestParam.setEtag(entity.getEtag());

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleUpdateEntity started.");
		}

		return scheduleRequest(requestParam, listener);
	}

	@Override
	public ODataRequestExecution schedulePatchEntity(final ODataEntity entity, final ODataRequestListener listener, final Map<String, String> options)
			throws ODataContractViolationException {

		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (baseUrl == null) {
			throw new IllegalStateException("base URL is null!");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Patch);
		requestParam.setResourcePath(entity.getEditResourcePath());
		requestParam.setPayload(entity);
		requestParam.setOptions(options);
		requestParam.setEtag(entity.getEtag());

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleUpdateEntity started.");
		}

		return scheduleRequest(requestParam, listener);
	}

	@Override
	public ODataRequestExecution scheduleDeleteEntity(final ODataEntity entity, final ODataRequestListener listener, final Map<String, String> options)
			throws ODataContractViolationException {

		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (baseUrl == null) {
			throw new IllegalStateException("base URL is null!");
		}

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleDeleteEntity started.");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Delete);
		requestParam.setResourcePath(entity.getEditResourcePath());
		requestParam.setOptions(options);
		requestParam.setEtag(entity.getEtag());

		return scheduleRequest(requestParam, listener);
	}

	@Override
	public ODataRequestExecution scheduleDeleteEntity(final String resourcePath, final String eTag,
			final ODataRequestListener listener, final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (baseUrl == null) {
			throw new IllegalStateException("base URL is null!");
		}

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleDeleteEntity started.");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Delete);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);
		requestParam.setEtag(eTag);

		return scheduleRequest(requestParam, listener);
	}

	@Override
	public ODataMetadata getMetadata() {
		return metadata;
	}

	@Override
	public ODataResponse executeRequest(final ODataRequestParam param) throws ODataNetworkException, ODataParserException,
			ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();

		// No expected response type is given, as the request can ask for anything.
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);

		scheduleRequest(param, decoratingListener);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeReadEntitySet(final String resourcePath, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();

		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.EntitySet);

		scheduleReadEntitySet(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeReadEntity(final String resourcePath, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);

		scheduleReadEntity(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeReadEntity(final ODataEntity entity, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);

		scheduleReadEntity(entity, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeCreateEntity(final ODataEntity entity, final String collectionPath,
			final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);

		scheduleCreateEntity(entity, collectionPath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeUpdateEntity(final ODataEntity entity, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);

		scheduleUpdateEntity(entity, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}
	
	@Override
	public ODataResponseSingle executePatchEntity(final ODataEntity entity, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);

		schedulePatchEntity(entity, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}
	

	@Override
	public ODataResponseSingle executeDeleteEntity(final ODataEntity entity, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);

		scheduleDeleteEntity(entity, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeDeleteEntity(final String resourcePath, final String eTag,
			final Map<String, String> options) throws ODataNetworkException, ODataParserException,
			ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);

		scheduleDeleteEntity(resourcePath, eTag, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}
	
	@Override
	public ODataResponseSingle executeReadLink(final String resourcePath, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();

		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Link);

		scheduleReadLink(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}
	
	@Override
	public ODataResponseSingle executeReadLinkSet(final String resourcePath, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();

		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.LinkList);

		scheduleReadLinkSet(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}
	
	/**
	 * Decorates the request listener by encapsulating this request listener in the TypeCheckingRequestListener
	 * @param requestListener The request listener to be decorated
	 * @param expectedType The expected type of response, may be null
	 * @return Decorated requestListener
	 */
	private ODataRequestListener decorateRequestListener(ODataRequestListener requestListener, ODataPayload.Type expectedType) {
		return new TypeCheckingRequestListener(requestListener, expectedType);
	}

	/**
	 * Waits for the synchronous call to finish. The listener used for the scheduled request is passed in
	 * as a weak reference; waiting stops once it has been garbage collected.
	 * 
	 * @param requestListener SyncODataRequestListener of the scheduled request
	 * @param wListener Weak reference to the ODataRequestListener used for the scheduleRequest call
	 * @return Response
	 * @throws ODataNetworkException on store connection or processing error
	 * @throws ODataParserException on store connection or processing error
	 * @throws ODataContractViolationException on store connection or processing error
	 */
	private ODataResponse syncGetResponse(final SyncODataRequestListener requestListener,
			   final WeakReference<ODataRequestListener> wListener)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		// Wait for request to finish

		int retry = SYNC_CALL_RETRY_COUNT;
		do {
			try {
				if (requestListener.waitForResults(SYNC_CALL_TIMEOUT)) {
					break;
				}
			}
			catch (InterruptedException ex) {
				// if the thread itself has been interrupted, exit the wait .
				Thread.currentThread().interrupt();
				throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, ex);
			}
			if (wListener.get() == null) {
				// the request listener has been garbage collected
				break;
			}
		}
		while (--retry > 0);

		return requestListener.getResults();
	}

	@Override
	public ODataResponseSingle executeReadPropertyPrimitive(final String resourcePath,
			final Map<String, String> options) throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Property);

		scheduleReadPropertyPrimitive(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeReadPropertyRaw(final String resourcePath, 
			final Map<String, String> options) throws ODataNetworkException, ODataParserException,
			ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Raw);

		scheduleReadPropertyRaw(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataResponseSingle executeReadPropertyComplex(final String resourcePath,
			final Map<String, String> options) throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Property);

		scheduleReadPropertyComplex(resourcePath, decoratingListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
   }

	@Override
	public ODataResponseSingle executeFunction(final String resourcePath, final Map<String, String> options)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		
		scheduleFunction(resourcePath, requestListener, options);

		WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(requestListener);
		return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
	}

	@Override
	public ODataRequestExecution scheduleReadPropertyPrimitive(final String resourcePath, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyPrimitive started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Property) : listener);
	}
	
	@Override
	public ODataRequestExecution scheduleReadPropertyComplex(final String resourcePath, 
			final ODataRequestListener listener, final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyComplex started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Property) : listener);
	}

	@Override
	public ODataRequestExecution scheduleReadPropertyRaw(final String resourcePath, 
			final ODataRequestListener listener, final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyRaw started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Raw) : listener);
	}
	
	@Override
	public ODataRequestExecution scheduleReadLink(final String resourcePath, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadLink started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.Link) : listener);
	}
	
	@Override
	public ODataRequestExecution scheduleReadLinkSet(final String resourcePath, final ODataRequestListener listener,
			final Map<String, String> options) throws ODataContractViolationException {

		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		requestParam.setMode(ODataRequestParamSingle.Mode.Read);
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadLinkSet started.");
		}

		return scheduleRequest(requestParam,
				(!(listener instanceof TypeCheckingRequestListener)) ?
						decorateRequestListener(listener, ODataPayload.Type.LinkList) : listener);
	}
	
	@Override
	public ODataRequestExecution scheduleFunction(final String resourcePath, final ODataRequestListener listener,
			 final Map<String, String> options) throws ODataContractViolationException {
		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		final ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
		URLParser.URLParserResult result = URLParser.parseURL(csdl, resourcePath, null, null);
		DataMethod xsDataMethod = csdl.getDataMethod(result.getFunctionImportName());
		String httpMethod = xsDataMethod.getHttpMethod();
		requestParam.setMode(ODataRequestParamSingle.Mode.getMode(httpMethod));
		requestParam.setResourcePath(resourcePath);
		requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleFunction started.");
		}

		return scheduleRequest(requestParam, listener);
	}

	@Override
	public ODataPayload.Type determineODataType(final String resourcePath, final ODataRequestParamSingle.Mode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("mode is null");
		}

		URLParser.URLParserResult result = URLParser.parseURL(csdl, resourcePath, mode, null);
		return result.getType();
	}

	@Override
	public String determineEntityType(final String resourcePath) {
		URLParser.URLParserResult result = URLParser.parseURL(csdl, resourcePath, null, null);
		return result.getEntityTypeName();
	}

	@Override
	public String determineEntitySet(final String resourcePath) {
		URLParser.URLParserResult result = URLParser.parseURL(csdl, resourcePath, null, null);
		return result.getEntitySetName();
	}

	public void setPassive(final boolean mode) throws ODataException {
		// passive mode is ignored
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.setPassive() method does nothing because Cache is removed.");
		}
	}

	public boolean isPassive() {
		// passive mode is always false
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.isPassive() always returns false because Cache is removed.");
		}
		return false;
	}

	public void resetCache() throws ODataContractViolationException {
		if (closed) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.resetCache() does nothing because Cache is removed.");
		}
	}

	public void close() throws ODataContractViolationException {
		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}
		closed = true;
	}

	public boolean isOpen() {
		return !closed;
	}

	public void closeCache() throws ODataContractViolationException {
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.closeCache() does nothing because Cache is removed.");
		}
	}

	public void reopenCache(final String encryptionKey) throws ODataContractViolationException {
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.reopenCache() does nothing because Cache is removed.");
		}
	}

	public boolean isOpenCache() {
		//Call to isOpenCache does nothing, return false
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.isOpenCache() it always returns false because Cache is removed.");
		}
		return false;
	}

	// keep cached online stores unique on URL
	private static final HashMap<URL, OnlineODataStore> openedStoresWithCache = new HashMap<URL, OnlineODataStore>();

	/**
	 * Deletes the cache database file of the store with the given URL.
	 * 
	 * @throws ODataContractViolationException if a cached store for the URL is open
	 */
	public static void resetCache(final Context context, final URL url) throws ODataContractViolationException {
		// If cache is open, throw exception
		if (openedStoresWithCache.get(url) != null) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreAlreadyOpen);
		}
		// Remove cache db file
		String cacheDbPath = "odata_" + url.hashCode() + "_store.db";

		String fullCacheDbPath = context.getDatabasePath(cacheDbPath).getPath();
		File cacheDbFile = new File(fullCacheDbPath);
		if (cacheDbFile.exists()) {
			cacheDbFile.delete();
		}
		if (ClientLogLevel.WARNING.isEnabled(getLogger().getLogLevel())) {
			getLogger().logWarning("OnlineODataStore.resetCache() does nothing because Cache is removed.");
		}
	}
	
	@Override
	public void executeMediaDownload(final URL url, final ODataDownloadMediaSyncListener listener) throws ODataException {
		if (listener == null) throw new NullPointerException("ODataDownloadMediaSyncListener is null.");
		
		SyncMediaDownloadListener syncListener = new SyncMediaDownloadListener(listener);
		scheduleMediaDownload(url, syncListener);
		
		waitForSyncMediaDownloadListener(syncListener);
	}

	private void waitForSyncMediaDownloadListener(SyncMediaDownloadListener syncListener) throws ODataException {
		int retry = SYNC_CALL_RETRY_COUNT;
		do {
			try {
				if(syncListener.waitForEnd(SYNC_CALL_TIMEOUT)) {
					ODataException e = syncListener.getException();
					if (e != null)
						throw e;
					return;
				}
			}
			catch (InterruptedException ex) {
				// if the thread itself has been interrupted, exit the wait.
				Thread.currentThread().interrupt();
				throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, ex);
			}
		}
		while (--retry > 0);
		
		throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError);
	}

	@Override
	public ODataDownloadMediaExecution scheduleMediaDownload(final URL url, final ODataDownloadMediaListener listener) throws ODataException {
		final MediaResourceHandler mrh = new MediaResourceHandler(conversationManager);
		return mrh.scheduleReadMediaResource(url, listener);
	}
	
	private class SyncMediaDownloadListener implements ODataDownloadMediaListener {
		private final CountDownLatch latch = new CountDownLatch(1);
		private ODataException exception = null;
		private ODataDownloadMediaSyncListener listener;
		
		public SyncMediaDownloadListener(ODataDownloadMediaSyncListener listener) {
			this.listener = listener;
		}

		public ODataException getException() {
			return exception;
		}
		
		@Override
		public void mediaDownloadStarted(ODataDownloadMediaExecution requestExecution) {
			// NOP 
		}
		
		@Override
		public void mediaDownloadCacheResponse(ODataDownloadMediaExecution requestExecution, ODataDownloadMediaResult result) {
			// NOP
		}

		@Override
		public void mediaDownloadServerResponse(ODataDownloadMediaExecution requestExecution, ODataDownloadMediaResult result) {
			listener.mediaDownloadServerResponse(result);
		}

		@Override
		public void mediaDownloadFailed(ODataDownloadMediaExecution requestExecution, ODataException exception) {
			this.exception = exception;
		}

		@Override
		public void mediaDownloadFinished(ODataDownloadMediaExecution requestExecution) {
			latch.countDown();
		}

		public boolean waitForEnd(final long timeout) throws InterruptedException {
			return latch.await(timeout, TimeUnit.MILLISECONDS);
		}
	}
	
	private static class ODataStoreOpenListener implements OpenListener {
		private final CountDownLatch latch = new CountDownLatch(1);
		
		private ODataException exception = null;
		private OnlineODataStore store = null;
		
		@Override
		public void storeOpened(OnlineODataStore store) {
			this.store = store;
			latch.countDown();
		}

		@Override
		public void storeOpenError(ODataException exception) {
			if (this.exception == null) {
				this.exception = exception;
			}
			latch.countDown();
		}
		
		boolean waitForResults(long timeout) throws InterruptedException {
			return latch.await(timeout, TimeUnit.MILLISECONDS);
		}

		public ODataException getException() {
			return exception;
		}

		public OnlineODataStore getStore() {
			return store;
		}
	}

	public interface ODataStoreOpenExecution {
		/**
		 * Call to cancel the store creation.
		 */
		void cancel();
	}
}
