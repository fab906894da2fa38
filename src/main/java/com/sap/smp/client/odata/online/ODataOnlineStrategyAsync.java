/*
 * Sends one OData request asynchronously over an HTTP conversation and reports the outcome through
 * ODataRequestListener callbacks. scheduleRequest creates the execution object, fires
 * requestStarted and then calls createConversation, which builds the URL, headers and serialized
 * body and registers a CommunicationListener. That listener writes the body, then parses the
 * response: a success payload, a cached payload on 304, or an error payload. When a delta path was
 * used, it merges delta results into the cached entity set. The execution object holds the state
 * shared across these phases: status, cache info, delta path, cached payload and response.
 * Terminal paths end with requestFinished.
 */
package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.atom.AtomValue;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.json.JsonElement;
import com.sap.xscript.json.JsonObject;
import com.sap.xscript.json.JsonReader;
import com.sap.xscript.json.JsonValue;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ODataOnlineStrategyAsync {

	/**
	 * Response content types are matched with contains() against the lowercased header, so a value
	 * such as "application/json;charset=utf-8" still matches.
	 */
	public static final String CONTENT_TYPE_XML = "application/xml";

	public static final String CONTENT_TYPE_JSON = "application/json";

	public static final String CONTENT_TYPE_ATOM_XML = "application/atom+xml";

	/**
	 * Stored but not read by any method here.
	 */
	protected final Context context;

	protected final HttpConversationManager conversationManager;

	/**
	 * Service metadata. Each serialization and each error parse builds a fresh DataContext from
	 * it.
	 */
	protected final CsdlDocument csdl;

	/**
	 * Prefix for request URLs and for absolute link targets in link payloads.
	 */
	protected final URL baseURL;

	/**
	 * ElapsedTimeMeter id for the serialization timer, started and stopped around serializeBody in
	 * createConversation.
	 */
	private static final String IID_PAYLOAD_SERIALIZATION = "__odata_serialize";

	protected static final CharSequence DELTATOKEN;

	protected static final CharSequence LAST_MODIFIED_HEADER;

	protected static final CharSequence CACHE_CONTROL_HEADER;

	/**
	 * Lowercase header name used as the key when reading the Content-Type list from the response
	 * header map.
	 */
	protected static final CharSequence CONTENT_TYPE;

	protected static final CharSequence CONTENT_LENGTH;

	/**
	 * A success response with this type is accepted and parsed like XML or JSON. This lets raw
	 * property values pass the content-type check.
	 */
	public static final String CONTENT_TYPE_RAW_VALUE = "text/plain";

	static {
		DELTATOKEN = "deltatoken";
		LAST_MODIFIED_HEADER = "last-modified";
		CACHE_CONTROL_HEADER = "cache-control";
		CONTENT_TYPE = "content-type";
		CONTENT_LENGTH = "content-length";
	}

	/**
	 * Stores the collaborators as given, without validation. A null baseURL fails only later, in
	 * createConversation.
	 */
	public ODataOnlineStrategyAsync(Context context, HttpConversationManager conversationManager, CsdlDocument csdl,
			final URL baseURL) {

		this.context = context;
		this.conversationManager = conversationManager;
		this.csdl = csdl;
		this.baseURL = baseURL;
	}

	/**
	 * Callback order: a missing resource path throws before any callback. Otherwise requestStarted
	 * fires while the status is Initialized, the status moves to InProgress, and the conversation
	 * is built. A build failure is reported synchronously through doErrorCallback, and the
	 * execution is still returned.
	 */
	public ODataRequestExecution scheduleRequest(final ODataRequestParamSingle requestParam,
			final ODataRequestListener listener, final OnlineODataStore.PayloadFormatEnum requestFormat)
			throws ODataContractViolationException {
		String resourcePath = requestParam.getResourcePath();
		if (resourcePath == null) {
			// Thrown to the caller rather than through requestFailed, because requestStarted has
			// not been called yet.
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingResourcePath);
		}

		/*
		 * Create request execution and set it to initialized.
		 */
		ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(requestParam);
		requestExecution.setStatus(ODataRequestExecution.Status.Initialized);

		/*
		 * The requestStarted callback is invoked now. No change to status being
		 * set before this call.
		 */
		listener.requestStarted(requestExecution);

		/*
		 * Now set status to InProgress.
		 */
		requestExecution.setStatus(ODataRequestExecution.Status.InProgress);

		/*
		 * Create the conversation and start it. Status might be set to Error
		 * synchronously, if there is a problem! In this case we call the
		 * requestFailed callback because requestStarted was already executed!
		 */
		IHttpConversation conversation = null;
		try {
			conversation = createConversation(requestParam, requestExecution, listener, requestFormat);
		} catch (ODataException e) {
			// requestFailed and requestFinished run on the caller's thread before this method
			// returns, and no conversation is attached.
			doErrorCallback(requestExecution, listener, e);
			return requestExecution;
		}
		// The conversation is attached before start(), so the execution already carries it
		// when callbacks or a cancellation arrive.
		requestExecution.setConversation(conversation);
		// From here on, every further callback comes from CommunicationListener on the
		// conversation's own schedule.
		conversation.start();
		return requestExecution;
	}

	/**
	 * This strategy handles only single requests. The batch overload always throws
	 * IllegalStateException, whatever its arguments.
	 */
	public ODataRequestExecution scheduleRequest(final ODataRequestParamBatch requestParam,
			final ODataRequestListener listener, final String query,
			OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataContractViolationException {
		throw new IllegalStateException("Starting a batch request on a single request");
	}

	/**
	 * Creates the HTTP conversation according to the input parameters.
	 * 
	 * @param requestParam
	 *            The OData request to be sent.
	 * @return the created HTTP conversation.
	 * @throws ODataParserException
	 * @throws ODataNetworkException
	 * @throws ODataContractViolationException
	 *             if required parameters are missing.
	 */
	private IHttpConversation createConversation(ODataRequestParamSingle requestParam,
			ODataRequestExecutionImpl requestExecution, ODataRequestListener requestListener,
			final OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataParserException,
			ODataNetworkException, ODataContractViolationException {
		String base = baseURL.toString();

		/*
		 * Check whether the resource path needs a replacement because of a
		 * preceding delta to a paging link or not.
		 */
		String resourcePath = requestExecution.getDeltaPath(0);
		if (resourcePath == null) {
			resourcePath = requestParam.getResourcePath();
		}

		if (resourcePath == null) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingResourcePath);
		}

		// Only spaces are percent-encoded; every other character passes through unchanged. For
		// example, "Products('a b')" becomes "Products('a%20b')".
		if (resourcePath.contains(" ")) {
			resourcePath = resourcePath.replaceAll(" ", "%20");
		}

		if (!base.endsWith("/")) {
			base += "/";
		}

		URL url;
		IHttpConversation conversation;
		try {
			url = new URL(base + resourcePath);
			conversation = conversationManager.create(url);
		} catch (MalformedURLException e) {
			// scheduleRequest catches this as an ODataException and routes it to doErrorCallback.
			throw new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError, e);
		}

		final HttpMethod httpMethod = HttpMethod.valueOf(requestParam.getMode().getHttpMethod());

		conversation.setMethod(httpMethod);

		// Conditional GET. Only a GET with a cached Last-Modified value sends If-Modified-Since. A
		// 304 answer then reuses the cached payload in onResponseReceived.
		if (httpMethod.equals(HttpMethod.GET)) {
			final ODataRequestExecutionImpl.CacheInfo cacheInfo = requestExecution.getCacheInfo(0);
			if (cacheInfo != null) {
				final String lastModified = cacheInfo.getLastModified();
				if (lastModified != null) {
					conversation.addHeader("If-Modified-Since", lastModified);
				}
			}
		}

		final String contentID = requestParam.getContentID();
		if (contentID != null) {
			conversation.addHeader("Content-ID", contentID);
		}
		// The ETag is sent as If-Match, so the server can reject the change when the resource no
		// longer matches that version.
		final String etag = requestParam.getEtag();
		if (etag != null) {
			conversation.addHeader("If-Match", etag);
		}
		// Custom headers are added after the built-in ones, each key with its single value.
		final Map<String, String> customHeaders = requestParam.getCustomHeaders();
		if (customHeaders != null && customHeaders.size() > 0) {
			for (String key : customHeaders.keySet())
				conversation.addHeader(key, customHeaders.get(key));
		}

		/*
		 * Payload serialization.
		 */
		final ODataPayload payload = requestParam.getPayload();

		byte[] requestBody = null;
		ODataUploadMedia mediaResource = null;
		// A media upload is not serialized into bytes. Its Content-Type comes from the media
		// object, no content length is set, and the stream is copied later in
		// onRequestBodySending.
		if (ODataPayload.Type.getTypeForPayload(payload) == ODataPayload.Type.MediaResource) {
			mediaResource = (ODataUploadMedia) payload;
			conversation.addHeader("Content-Type", mediaResource.getContentType());
		} else {
			if (ETMChecker.isETMPresent()) {
				ElapsedTimeMeter.getInstance().start(IID_PAYLOAD_SERIALIZATION, "Payload serialization", false);
			}

			// Returns null when there is no payload. In that case neither Content-Length nor
			// Content-Type is set.
			requestBody = serializeBody(payload, requestFormat, resourcePath, requestExecution.getContentIDStorage());

			/*
			 * Set content length.
			 */
			if (requestBody != null) {
				conversation.setContentLength(requestBody.length);

				// In XML, a link body is plain XML and an entity is an Atom entry. In JSON, both
				// use application/json.
				if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
					if (payload instanceof ODataLink) {
						conversation.addHeader("Content-Type", CONTENT_TYPE_XML);
					} else {
						conversation.addHeader("Content-Type", CONTENT_TYPE_ATOM_XML);
					}
				} else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
					conversation.addHeader("Content-Type", CONTENT_TYPE_JSON);
				}
			}

			if (ETMChecker.isETMPresent()) {
				ElapsedTimeMeter.getInstance().stop(IID_PAYLOAD_SERIALIZATION);
			}
		}

		/*
		 * Set listeners.
		 */
		final CommunicationListener listener = new CommunicationListener(requestBody, mediaResource, requestExecution,
				requestListener);
		conversation.setFlowListener(listener);
		conversation.setRequestListener(listener);
		conversation.setResponseListener(listener);

		CompositeTextBasedResponseDetector.appendDetector(conversation, OpenExecution.ODATA_TBR_DETECTOR);

		return conversation;
	}

	/**
	 * Seralize given ODataPayload to byte[].
	 * 
	 * @param payload
	 * @param requestFormat
	 * @return byte[] after serialize given payload.
	 * @throws ODataParserException
	 */
	protected byte[] serializeBody(final ODataPayload payload,
			final OnlineODataStore.PayloadFormatEnum requestFormat, String resourcePath,
			final Map<String, String> contentIDStorage) throws ODataParserException {
		String requestText = null;
		if (payload != null) {
			// Entity creation
			if (payload instanceof ODataEntity) {
				if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
					DataContext dataContext = new DataContext(csdl);

					final EntityValue entityValue = ODataAPIBridge.inst.createXScriptEntity((ODataEntity) payload,
							resourcePath, csdl, dataContext, contentIDStorage);

					XmlDocument entryDocument = AtomValue.entryDocument(entityValue, dataContext);
					requestText = entryDocument.toString();
				} else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
					DataContext dataContext = new DataContext(csdl);

					final EntityValue entityValue = ODataAPIBridge.inst.createXScriptEntity((ODataEntity) payload,
							resourcePath, csdl, dataContext, contentIDStorage);

					JsonElement jsonObject = JsonValue.fromEntityValue(entityValue, dataContext);
					requestText = jsonObject.toString();
				} else {
					throw new IllegalStateException(
							"requestFormat is not PayloadFormatEnum.XML or PayloadFormatEnum.JSON");
				}
				// Link creation
			} else if (payload instanceof ODataLink) {
				// A link body carries only the target entity's ID, so the type gets empty property
				// and stream-property lists.
				final EntityType entityType = new EntityType();
				entityType.setPropertyList(new PropertyInfoList());
				entityType.setStreamProperties(new PropertyInfoList());

				final EntityValue entityValue = EntityValue.ofType(entityType);

				String resourcePathForLink = baseURL + ((ODataLink) payload).getResourcePath();

				entityValue.setEntityID(resourcePathForLink);

				if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
					DataContext dataContext = new DataContext(csdl);
					final XmlDocument atomContent = AtomValue.formatLink(entityValue, dataContext);
					requestText = atomContent.toString();
				} else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
					DataContext dataContext = new DataContext(csdl);
					final JsonObject jsonObject = (JsonObject) JsonValue.formatLink(entityValue, dataContext);
					requestText = jsonObject.toString();
				} else {
					throw new IllegalStateException("Invalid payload. Payload should be ODataLink or ODataEntity");
				}
			} else {
				throw new IllegalStateException("Illegal Payload. Payload should be ODataLink or ODataEntity");
			}
		}

		byte[] requestBody = null;
		if (requestText != null) {
			try {
				requestBody = requestText.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Java platforms are required to support UTF-8, so this branch is not expected to
				// run.
				throw new IllegalStateException("UTF-8 is not supported", e);
			}
		}

		return requestBody;
	}

	/**
	 * Creates an ODataError payload from the given response string.
	 * 
	 * @param payloadString
	 *            The payload string.
	 * @param contentType
	 *            The content type of the response containing the error.
	 * @return The ODataError.
	 * @throws ODataParserException
	 *             if parsing fails.
	 */
	ODataError createErrorPayload(String payloadString, final int code, final String contentType)
			throws ODataParserException {
		ODataError error = null;

		try {
			if (payloadString != null && payloadString.length() != 0 && contentType != null) {
				// Lowercasing makes the type match case-insensitive.
				final String uContentType = contentType.toLowerCase();

				final ErrorResponse errorResponse;

				if (uContentType.contains(CONTENT_TYPE_ATOM_XML) || uContentType.contains(CONTENT_TYPE_XML)) {
					XmlDocument atomDocument = XmlDocument.parseMixed(payloadString, true);
					XmlElement rootElement = atomDocument.getRootElement();

					DataContext dataContext = new DataContext(csdl);
					errorResponse = AtomValue.errorResponse(rootElement, dataContext);
				} else if (uContentType.contains(CONTENT_TYPE_JSON)) {
					final JsonObject jsonDocument = (JsonObject) JsonReader.read(payloadString);

					DataContext dataContext = new DataContext(csdl);
					errorResponse = JsonValue.errorResponse(jsonDocument, dataContext);
				} else {
					String msg = "The response is not a standard OData error";
					if (payloadString != null) {
						msg += ":" + payloadString;
					}

					ODataParserException e = new ODataParserException(
							ODataParserException.ErrorCode.ODataErrorDeserializationError, msg);
					if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
						OnlineODataStore.getLogger()
								.logError(
										"ODataOnlineStrategyAsync.createErrorPayload couldn't parse error. " + msg,
										e);
					}
					throw e;
				}

				error = ODataAPIBridge.inst.createODataError(errorResponse);
			}
		} catch (RuntimeException e) {
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("ODataOnlineStrategyAsync.createErrorPayload failed.", e);
			}
			throw new ODataParserException(ODataParserException.ErrorCode.ODataErrorDeserializationError, e);
		}
		return error;
	}

	/**
	 * Reports a failure in a fixed order: the status becomes Error, then requestFailed runs, then
	 * requestFinished. Callers return right after calling it.
	 */
	protected void doErrorCallback(final ODataRequestExecutionImpl requestExecution,
			final ODataRequestListener listener, ODataException exception) {
		/*
		 * Set status to Error.
		 */
		requestExecution.setStatus(ODataRequestExecution.Status.Error);

		/*
		 * Call requestFailed callback with given exception.
		 */
		listener.requestFailed(requestExecution, exception);

		/*
		 * The requestFinished callback is always the last callback executed.
		 */
		listener.requestFinished(requestExecution);
	}

	/**
	 * A 204 yields a null payload without consulting any handler. Otherwise PayloadHandler picks a
	 * handler from the URL parse result, path, base URL, content type, metadata and request mode,
	 * and that handler parses the body text.
	 */
	protected ODataPayload processResult(final URLParser.URLParserResult parserResult,
			final ODataRequestParamSingle request, final String responseBody, final int status,
			final String contentType) throws ODataException {
		final ODataPayload payload;
		if (status == HttpURLConnection.HTTP_NO_CONTENT) {
			payload = null;
		} else {
			PayloadHandler.HandlerBase handler = PayloadHandler.getHandler(parserResult, request.getResourcePath(),
					baseURL, contentType, csdl, request.getMode());

			payload = handler.handle(responseBody);
		}

		return payload;
	}

	/**
	 * Precondition: the cached payload at the given position and the delta payload are both entity
	 * sets, or the casts throw ClassCastException. Example: cached [A,B,C], delta entities [B2,D],
	 * deleted {A}. At i=0, A is removed, giving [B,C]; B is replaced by B2. C is kept. D is then
	 * appended, giving [B2,C,D]. The result keeps the original count and takes the delta's new
	 * delta path and deleted set.
	 */
	static ODataPayload mergeDeltaToCache(final int position, final ODataRequestExecutionImpl execution,
			final ODataPayload payload) {
		final ODataEntitySet originalSet = (ODataEntitySet) execution.getCachedPayload(position);
		final List<ODataEntity> originalList = originalSet.getEntities();

		final ODataEntitySet deltaEntitySet = (ODataEntitySet) payload;

		// Make a copy from the deltas so we can remove entities contained in
		// original list
		HashMap<String, ODataEntity> deltaHash = new HashMap<String, ODataEntity>();
		// Delta entities are keyed by resource path. Entries left in the map after the loop are
		// the new entities.
		for (ODataEntity entity : deltaEntitySet.getEntities()) {
			deltaHash.put(entity.getResourcePath(), entity);
		}

		final Set<String> deletedSet = deltaEntitySet.getDeletedEntities();
		for (int i = 0; i < originalList.size(); i++) {
			String originalODataResourcePath = originalList.get(i).getResourcePath();

			// Remove entities reported as deleted by the delta.
			// Checking for more than one entity with same resource path is
			// required.
			while (deletedSet.contains(originalODataResourcePath)) {
				originalList.remove(i);
				deletedSet.remove(originalODataResourcePath);
				if (i < originalList.size()) {
					originalODataResourcePath = originalList.get(i).getResourcePath();
				}
			}
			ODataEntity element = deltaHash.get(originalODataResourcePath);
			if (element != null) {
				originalList.set(i, element);
				deltaHash.remove(originalODataResourcePath);
			}
		}

		// Copy only new elements to the originalList
		for (ODataEntity entity : deltaHash.values()) {
			originalList.add(entity);
		}

		final ODataEntitySetDefaultImpl mergedSet = new ODataEntitySetDefaultImpl(originalSet.getCount(),
				deltaEntitySet.getDeltaPath(), deltaEntitySet.getDeletedEntities());
		mergedSet.getEntities().addAll(originalList);

		return mergedSet;
	}

	/**
	 * Implementation of the combined listeners.
	 */
	private class CommunicationListener implements IConversationFlowListener, IRequestListener, IResponseListener {

		private final ODataRequestExecutionImpl requestExecution;

		private final ODataRequestListener requestListener;

		/**
		 * Serialized request bytes. Null for media uploads and for requests without a payload.
		 */
		private final byte[] requestBody;

		/**
		 * ElapsedTimeMeter id for the response-parsing timer in onResponseReceived.
		 */
		private static final String IID_PAYLOAD_PARSE = "__odata_parse";

		private ODataUploadMedia mediaResource;

		public CommunicationListener(final byte[] requestBody, final ODataUploadMedia mediaResource,
				final ODataRequestExecutionImpl requestExecution, final ODataRequestListener listener) {

			this.requestExecution = requestExecution;
			this.requestListener = listener;
			this.requestBody = requestBody;
			this.mediaResource = mediaResource;
		}

		@Override
		public Object onRequestHeaderSending(final ISendEvent event) {
			return null;
		}

		@Override
		public Object onRequestBodySending(ITransmitEvent event) throws IOException {
			if (requestBody != null) {
				event.getStream().write(requestBody);
			} else if (mediaResource != null) {
				InputStream is = mediaResource.getInputStream();
				if (is != null) {
					byte[] buffer = new byte[1024];

					try {
						OutputStream os = event.getStream();
						if (os != null) {

							int bytesRead = -1;
							while ((bytesRead = is.read(buffer)) != -1) {
								os.write(buffer, 0, bytesRead);
							}
						}
					} finally {
						if (is != null)
							is.close();
					}
				}
			}
			return null;
		}

		@Override
		public void onResponseReceived(IReceiveEvent event) throws IOException {

			/*
			 * Do nothing in cancellation case. Only the requestFinished
			 * callback is called.
			 */
			if (requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {
				requestListener.requestFinished(requestExecution);
			} else {
				if (ETMChecker.isETMPresent()) {
					ElapsedTimeMeter.getInstance().start(IID_PAYLOAD_PARSE, "Parsing", false);
				}

				final InputStreamReader reader = event.getReader();
				final int status = event.getResponseStatusCode();
				final Map<String, List<String>> responseHeaders = event.getResponseHeaders();

				final ODataRequestParamSingle request = (ODataRequestParamSingle) requestExecution.getRequest();
				final String contentType;

				String responseBody;
				ODataPayload payload = null;
				ODataPayload.Type payloadType = ODataPayload.Type.None;

				if (ClientLogLevel.DEBUG.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					SAPLoggerUtils.logResponseDetails(event, OnlineODataStore.getLogger(), ClientLogLevel.DEBUG, true,
							true);
				}

				if (status != HttpURLConnection.HTTP_NO_CONTENT) {
					switch (status) {
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_CREATED:
					case HttpURLConnection.HTTP_ACCEPTED:
						/*
						 * Check content type of response.
						 */
						List<String> contentTypeHeader;
						// Only the first Content-Type value is used, lowercased. A missing header
						// leaves contentType null and fails the check below.
						contentType = (contentTypeHeader = responseHeaders.get(CONTENT_TYPE)) != null ? contentTypeHeader
								.get(0).toLowerCase() : null;

						if (contentType != null
								&& (contentType.contains(CONTENT_TYPE_ATOM_XML)
										|| contentType.contains(CONTENT_TYPE_XML)
										|| contentType.contains(CONTENT_TYPE_JSON) || contentType
											.contains(CONTENT_TYPE_RAW_VALUE))) {
							// Without a reader, the body is null. Parsing is then skipped, and the
							// request still succeeds with a null payload of type None.
							responseBody = reader != null ? IReceiveEvent.Util.getResponseBody(reader) : null;

							if (responseBody != null) {
								try {
									// The URL is parsed from the request's own resource path, not
									// from a delta path, so the payload type follows the original
									// query.
									final URLParser.URLParserResult parserResult = URLParser.parseURL(csdl,
											request.getResourcePath(), request.getMode(), null);

									payload = processResult(parserResult, (ODataRequestParamSingle) requestExecution
											.getRequest(), responseBody, status, event.getContentType());
									payloadType = parserResult.getType();
								} catch (ODataException e) {
									doErrorCallback(requestExecution, requestListener, e);
									return;
								}
							}
						} else {
							final String msg;

							if (contentType == null) {
								msg = "Response without Content-Type.";
							} else {
								msg = "Unknown Content-Type:" + contentType
										+ " In case of media contents, try to use ODataStore ReadMediaResource API.";
							}

							ODataParserException e = new ODataParserException(
									ODataParserException.ErrorCode.DataDeserializationError, msg);
							if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
								OnlineODataStore.getLogger().logError(
										"ODataOnlineStrategyAsync.createErrorPayload couldn't parse content. " + msg, e);
							}
							doErrorCallback(requestExecution, requestListener, e);
							return;
						}

						break;
					// The server reports no change. The execution is marked not updated and the
					// cached payload is returned, while payloadType stays None.
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						requestExecution.setUpdated(false);
						payload = requestExecution.getCachedPayload(0);

						break;
					// Any other status, including other 3xx codes, is treated as an OData error.
					// An empty body makes createErrorPayload return null, but payloadType is still
					// Error, so requestFailed follows.
					default:
						responseBody = null;
						if (reader != null) {
							responseBody = IReceiveEvent.Util.getResponseBody(reader);
						}

						try {
							payload = createErrorPayload(responseBody, status, event.getContentType());
							payloadType = ODataPayload.Type.Error;
						} catch (ODataParserException e) {
							if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
								OnlineODataStore
										.getLogger()
										.logError(
												"ODataBatchImplAsync.onPartReceived was unable to parse error body",
												e);
							}
							doErrorCallback(requestExecution, requestListener, e);
							return;
						}
					}
				}

				// The parse timer is stopped only on paths that reach this point, not after the
				// early returns.
				if (ETMChecker.isETMPresent()) {
					ElapsedTimeMeter.getInstance().stop(IID_PAYLOAD_PARSE);
				}

				/*
				 * Create the response payload and set it to the execution
				 * object.
				 */
				final ODataResponseSingleDefaultImpl response = new ODataResponseSingleDefaultImpl(payloadType,
						payload, InternalUtils.convertResponseHeaderMap(responseHeaders, status), responseHeaders,
						request.getCustomTag());

				requestExecution.setResponse(response);

				// Error responses set the status to Error and call requestFailed with a
				// ResponseError. That error carries the status code as text and the stored
				// response. requestServerResponse is not called.
				if (payloadType == ODataPayload.Type.Error) {
					requestExecution.setStatus(ODataRequestExecution.Status.Error);
					final ODataNetworkException networkExeption = new ODataNetworkException(
							ODataNetworkException.ErrorCode.ResponseError,
							new ODataNetworkException.AdditionalNetworkExceptionInfo(String.valueOf(status),
									"Payload type is error", requestExecution.getResponse()));
					requestListener.requestFailed(requestExecution, networkExeption);
				} else {
					ODataPayload mergedPayload = null;
					/*
					 * Perform the merge operation if a delta path was used for
					 * the request.
					 */
					if (requestExecution.getDeltaPath(0) != null && payload != null) {
						mergedPayload = mergeDeltaToCache(0, requestExecution, payload);

						/*
						 * Update response in requestExecution object.
						 */
						ODataResponseSingle oldResponse = (ODataResponseSingle) requestExecution.getResponse();

						requestExecution.setResponse(new ODataResponseSingleDefaultImpl(oldResponse.getPayloadType(),
								mergedPayload, oldResponse.getHeaders(), oldResponse.getCustomTag()));
					}

					// A successful response sets the status to Complete before
					// requestServerResponse runs.
					requestExecution.setStatus(ODataRequestExecution.Status.Complete);
					requestListener.requestServerResponse(requestExecution);
				}

				/*
				 * The requestFinished callback is always the last callback
				 * executed.
				 */
				requestListener.requestFinished(requestExecution);
			}
		}

		@Override
		public void onCancellationByRequestFilter(ICancellationEvent event) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(code, "Cancellation by request filter.",
							response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"CommunicationListener.onCancellationByRequestFilter was called.", e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onCancellationByRequestListener(ICancellationEvent event) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(code,
							"Cancellation by request listener.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"CommunicationListener.onCancellationByRequestListener was called.", e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onCancellationByResponseFilter(ICancellationEvent event) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(code,
							"Cancellation by response filter.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"CommunicationListener.onCancellationByResponseFilter was called.", e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onExternalCancellation(ICancellationEvent event) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(code, "External cancellation.",
							response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger()
						.logError("CommunicationListener.onExternalCancellation was called.", e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onMaximumRestartsReached(ICancellationEvent event) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(code, "Maximum restarts reached.",
							response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"CommunicationListener.onMaximumRestartsReached was called.", e);
			}
			doErrorCallback(requestExecution, requestListener, e);

		}

		@Override
		public void onCommunicationError(IOException e) {
			ODataResponse response = requestExecution.getResponse();

			String code = null;
			if (response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if (headers != null) {
					code = headers.get(ODataResponse.Headers.Code);
				}
			}

			final ODataNetworkException ex = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
					e, new ODataNetworkException.AdditionalNetworkExceptionInfo(code, "Communication error.",
							response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"CommunicationListener.onCommunicationError was called.", ex);
			}

			doErrorCallback(requestExecution, requestListener, ex);
		}

		@Override
		public void onCompletion() {
			if (ETMChecker.isETMPresent()) {
				ElapsedTimeMeter.getInstance().stop("__odata_odataRequest");
			}
		}
	}

}
