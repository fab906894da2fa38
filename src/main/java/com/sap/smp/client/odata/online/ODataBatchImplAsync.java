/*
 * Sends a batch of OData requests as one multipart POST and turns the multipart reply into a batch
 * response for an asynchronous listener. scheduleRequest checks the batch and URL, reports the
 * start, and attaches three listeners to one HTTP conversation; all three share one
 * ODataRequestExecutionImpl and one ODataRequestListener. BatchRequestListener walks the batch
 * item by item, writing single requests and change-set boundaries and recording each Content-ID in
 * the execution's storage. BatchResponseListener matches each returned part to its request by
 * cursor position and builds single or change-set responses, then completes the execution when
 * handling ends. BatchFlowListener turns cancellations and I/O failures into network exceptions
 * sent through the error callback.
 */
package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.utils.BoundedBufferedReader;
import com.sap.smp.client.httpc.utils.MultipartRequestFacade;
import com.sap.smp.client.httpc.utils.MultipartResponseFacade;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataResponseBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.csdl.CsdlDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch strategy for the online store; contentIdLocation decides which part header carries each
 * request's Content-ID.
 */
class ODataBatchImplAsync extends ODataOnlineStrategyAsync {
	private final OnlineODataStore.ODataContentIdLocationsEnum contentIdLocation;

	public ODataBatchImplAsync(final Context context,
			final HttpConversationManager conversationManager,
			final CsdlDocument csdl, final URL baseURL,
			final OnlineODataStore.ODataContentIdLocationsEnum contentIdLocation) {
		super(context, conversationManager, csdl, baseURL);

		this.contentIdLocation = contentIdLocation;
	}

	@Override
	public ODataRequestExecution scheduleRequest(
			final ODataRequestParamBatch requestParam,
			final ODataRequestListener listener, final String urlString,
			final OnlineODataStore.PayloadFormatEnum requestFormat)
			throws ODataContractViolationException {
		// The execution exists before any check, so a malformed URL can still be reported against
		// it; an empty batch throws instead and never reaches the listener.
		final ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(
				requestParam);
		// Refuse to process empty batches.
		if (requestParam.size() == 0) {
			throw new ODataContractViolationException(
					ODataContractViolationException.ErrorCode.MissingBatchItems);
		}
		final URL url;
		try {
			url = new URL(urlString);
		} catch (final MalformedURLException e) {
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"ODataBatchImplAsync.scheduleRequest failed because of MalformedURLException. URL:"
								+ urlString, e);
			}
			doErrorCallback(
					requestExecution,
					listener,
					new ODataContractViolationException(
							ODataContractViolationException.ErrorCode.InvalidResourcePath,
							e));
			return requestExecution;
		}
		// Reached only for a non-empty batch with a parseable URL, so requestStarted always comes
		// before any listener callback from the conversation.
		listener.requestStarted(requestExecution);
		requestExecution.setStatus(ODataRequestExecution.Status.InProgress);

		final IHttpConversation conversation = conversationManager
				.create(url);
		conversation.setMethod(HttpMethod.POST);
		// All three listeners share requestExecution, so state written while sending (content IDs,
		// delta paths, cache info) is visible when the response is read.
		conversation.setFlowListener(new BatchFlowListener(requestExecution,
				listener));
		conversation.setRequestListener(new BatchRequestListener(requestParam,
				requestExecution, listener, requestFormat));
		conversation.setResponseListener(new BatchResponseListener(
				requestParam, requestExecution, listener));
		CompositeTextBasedResponseDetector.appendDetector(conversation,
				OpenExecution.ODATA_TBR_DETECTOR);
		// The conversation is stored on the execution before start(), so the execution already
		// holds it while the exchange runs.
		requestExecution.setConversation(conversation);
		conversation.start();
		return requestExecution;
	}

	/**
	 * Returns true as soon as one non-null element is an ODataResponseSingle; an empty list or one
	 * holding only change sets gives false.
	 */
	private static boolean containsResponseSingle(
			ArrayList<ODataResponseBatchItem> list) {
		for (final ODataResponseBatchItem i : list)
			if (i != null)
				if (i instanceof ODataResponseSingle)
					return true;
		return false;
	}

	/**
	 * Turns each way a conversation can end abnormally into an ODataNetworkException with
	 * ErrorCode.NetworkError and a reason text, logs it at error level and hands it to
	 * doErrorCallback.
	 */
	private class BatchFlowListener implements IConversationFlowListener {
		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;

		public BatchFlowListener(
				final ODataRequestExecutionImpl requestExecution,
				final ODataRequestListener requestListener) {
			this.requestExecution = requestExecution;
			this.requestListener = requestListener;
		}

		@Override
		public void onCancellationByRequestFilter(
				final ICancellationEvent event) {
			// The status code comes from a response already stored on the execution; if there is
			// none yet, or it has no headers, the code passed on is null. The handlers below
			// repeat this pattern and differ only in the reason text.
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			final ODataNetworkException e = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode,
							"Cancellation by request filter.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onCancellationByRequestFilter was called.",
						e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onCancellationByRequestListener(
				final ICancellationEvent event) {
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			final ODataNetworkException e = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode,
							"Cancellation by request listener.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onCancellationByRequestListener was called.",
						e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onCancellationByResponseFilter(
				final ICancellationEvent event) {
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			final ODataNetworkException e = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode,
							"Cancellation by response filter.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onCancellationByResponseFilter was called.",
						e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onExternalCancellation(final ICancellationEvent event) {
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			final ODataNetworkException e = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode, "External cancellation.",
							response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onExternalCancellation was called.",
						e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onMaximumRestartsReached(final ICancellationEvent event) {
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			final ODataNetworkException e = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode,
							"Maximum restarts reached.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onMaximumRestartsReached was called.",
						e);
			}
			doErrorCallback(requestExecution, requestListener, e);
		}

		@Override
		public void onCommunicationError(final IOException e) {
			final ODataResponse response = requestExecution.getResponse();
			String statusCode = null;
			if (response != null) {
				final Map<ODataResponse.Headers, String> headers = response
						.getHeaders();
				if (headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			// Unlike the cancellation handlers, this one keeps the IOException as the cause of the
			// network exception.
			final ODataNetworkException oDataException = new ODataNetworkException(
					ODataNetworkException.ErrorCode.NetworkError, e,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(
							statusCode,
							"Comminication error.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
					.getLogLevel())) {
				OnlineODataStore.getLogger().logError(
						"BatchFlowListener.onCommunicationError was called.",
						oDataException);
			}
			doErrorCallback(requestExecution, requestListener, oDataException);
		}

		/**
		 * Success is reported from BatchResponseListener.onResponseHandlingFinished, so nothing is
		 * done here.
		 */
		@Override
		public void onCompletion() {
		}
	}

	/**
	 * Writes the batch body as a series of parts. For a batch [A, change set {B, C}, D], nextPart
	 * yields SimpleRequest(A), StartMultipart, SimpleRequest(B), SimpleRequest(C),
	 * FinishMultipart, SimpleRequest(D), then null.
	 */
	private class BatchRequestListener extends MultipartRequestFacade {
		private final ODataRequestParamBatch requestParam;
		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;
		private final OnlineODataStore.PayloadFormatEnum requestFormat;

		/**
		 * Cursor state shared by nextPart, onSettingSimpleRequestParameters and onSendingBody:
		 * batchPosition is the top-level index, changeSetPosition the index inside the current
		 * change set, and requestSingle the request whose part is being written.
		 */
		private int batchPosition;
		private boolean inChangeSet;
		private int changeSetPosition;
		private ODataRequestChangeSet changeSet;
		private ODataRequestParamSingle requestSingle;

		private BatchRequestListener(
				final ODataRequestParamBatch requestParam,
				final ODataRequestExecutionImpl requestExecution,
				final ODataRequestListener requestListener,
				final OnlineODataStore.PayloadFormatEnum requestFormat) {
			super(TypeSelector.HttpRequests);
			this.requestParam = requestParam;
			this.requestExecution = requestExecution;
			this.requestListener = requestListener;
			this.requestFormat = requestFormat;
		}

		@Override
		protected void onPrepareSending(final ITransmitEvent event)
				throws IOException {
			// Both cursors start at -1 because nextPart increments before reading; resetting here
			// means each send walks the batch again from its first item.
			batchPosition = -1;
			changeSetPosition = -1;
			inChangeSet = false;

			event.getRequestHeaders();
		}

		@Override
		public Object onRequestHeaderSending(final ISendEvent event) {
			// Batch-level custom headers go on the outer POST, not on the parts; per-request
			// headers are added in onSettingSimpleRequestParameters.
			final Map<String, String> customHeaders = requestParam
					.getCustomHeaders();

			if (customHeaders.size() > 0) {
				final Map<String, String> headers = event.getRequestHeaders();

				for (final String key : customHeaders.keySet()) {
					headers.put(key, customHeaders.get(key));
				}
			}
			return super.onRequestHeaderSending(event);
		}

		@Override
		protected PartType nextPart() {
			// Returns null once batchPosition passes the last item, and also for an item that is
			// neither a single request nor a change set.
			PartType type = null;
			if (!inChangeSet) {
				batchPosition++;
				if (batchPosition < requestParam.size()) {
					final ODataRequestBatchItem item = requestParam
							.get(batchPosition);
					if (item instanceof ODataRequestParamSingle) {
						requestSingle = (ODataRequestParamSingle) item;
						type = PartType.SimpleRequest;
					} else if (item instanceof ODataRequestChangeSet) {
						changeSet = (ODataRequestChangeSet) item;
						changeSetPosition = -1;
						inChangeSet = true;
						type = PartType.StartMultipart;
					}
				}
			} else {
				// After the change set's last request, one more call returns FinishMultipart and
				// clears inChangeSet, so the following call moves on to the next top-level item.
				changeSetPosition++;
				if (changeSetPosition < changeSet.size()) {
					requestSingle = changeSet.get(changeSetPosition);
					type = PartType.SimpleRequest;
				} else {
					inChangeSet = false;
					type = PartType.FinishMultipart;
				}
			}
			return type;
		}

		@Override
		protected void onSettingSimpleRequestParameters(
				final HttpRequestParameters header) {
			// Enum.valueOf throws IllegalArgumentException if the mode's method name matches no
			// HttpMethod constant.
			final HttpMethod httpMethod = HttpMethod
					.valueOf(requestSingle
							.getMode().getHttpMethod());

			header.method = httpMethod;
			String base = baseURL.toString();
			if (!base.endsWith("/"))
				base = base + "/";
			try {
				// Delta paths are keyed by batchPosition, so every request inside a change set
				// looks up the change set's own index.
				final String deltaPath = requestExecution
						.getDeltaPath(batchPosition);
				final String resourcePath;
				if (deltaPath != null) {
					resourcePath = deltaPath;
				} else {
					resourcePath = requestSingle.getResourcePath();
				}
				header.url = new URL(base + resourcePath);
				// Spaces are percent-encoded, as on the single path, so the part's request line stays whole.
				header.url = new URL(header.url.getProtocol() + "://"
						+ header.url.getHost() + "/" + String.valueOf(resourcePath).replace(" ", "%20"));
			} catch (MalformedURLException e) {
				// On a malformed URL the error is only logged; header.url keeps whatever it held
				// before and the part is still written.
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
						.getLogLevel())) {
					OnlineODataStore.getLogger().logError(
							"ODataBatchImplAsync.onSettingSimpleRequestParameters failed because of MalformedURLException. URL:"
									+ base, e);
				}
			}

			// Only GET parts become conditional requests, and only when cache info for this batch
			// position carries a Last-Modified value.
			if (httpMethod.equals(HttpMethod.GET)) {
				final ODataRequestExecutionImpl.CacheInfo cacheInfo = requestExecution
						.getCacheInfo(batchPosition);
				if (cacheInfo != null) {
					final String lastModified = cacheInfo.getLastModified();
					if (lastModified != null) {
						header.headers.put("If-Modified-Since", lastModified);
					}
				}
			}
			// The content ID is mapped to the request's resource path in the execution's storage,
			// which serializeBody and URLParser read later to resolve "$id" references.
			final String contentID = requestSingle.getContentID();
			if (contentID != null) {
				requestExecution.getContentIDStorage().put(contentID,
						requestSingle.getResourcePath());

				if (contentIdLocation == OnlineODataStore.ODataContentIdLocationsEnum.ContentIdLocationMultipart) {
					header.headers.put("Content-IDToMIME", contentID);
				} else {
					header.headers.put("Content-ID", contentID);
				}
			}
			final String etag = requestSingle.getEtag();
			if (etag != null) {
				header.headers.put("If-Match", etag);
			}
			// Content-Type is set only when there is a payload, and only for XML or JSON; any
			// other format leaves it unset.
			if (requestSingle.getPayload() != null) {
				if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
					header.headers.put("Content-Type",
							"application/atom+xml");
				} else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
					header.headers.put("Content-Type",
							"application/json");
				}
			}
			// Per-request custom headers are applied last, so a key such as If-Match or
			// Content-Type overrides the value set above.
			final Map<String, String> customHeaders = requestSingle
					.getCustomHeaders();

			if (customHeaders.size() > 0) {
				for (final String key : customHeaders.keySet()) {
					header.headers.put(key, customHeaders.get(key));
				}
			}
		}

		@Override
		protected void onSendingBody(final ITransmitEvent event)
				throws IOException {
			// A null serialized body writes nothing, leaving the part without a body. A parser
			// failure goes to the error callback, while an IOException from the stream propagates
			// to the caller.
			try {
				final byte[] requestBody = serializeBody(
						requestSingle.getPayload(), requestFormat,
						requestSingle.getResourcePath(),
						requestExecution.getContentIDStorage());
				if (requestBody != null) {
					event.getStream().write(requestBody);
				}
			} catch (final ODataParserException e) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
						.getLogLevel())) {
					OnlineODataStore.getLogger().logError(
							"ODataBatchImplAsync.onSendingBody was unable to parse request body",
							e);
				}
				doErrorCallback(requestExecution, requestListener, e);
			}
		}
	}

	/**
	 * Rebuilds the batch result from parts arriving in order. messagePointer is the top-level
	 * batch index the next part answers; changeSetPointer is the position inside the current
	 * change set, or -1 before its first part.
	 */
	private class BatchResponseListener extends MultipartResponseFacade {
		private final ODataRequestParamBatch batchRequest;
		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;
		/**
		 * Every single request in batch order, with change sets flattened; used to resolve content
		 * IDs across the whole batch and to pick custom tags in onErrorReceived.
		 */
		private final List<ODataRequestParamSingle> requests = new ArrayList<>();
		private final List<ODataResponseBatchItem> responseResultList = new ArrayList<>();
		private int messagePointer = 0;
		private int changeSetPointer = -1;

		public BatchResponseListener(
				final ODataRequestParamBatch requestParam,
				final ODataRequestExecutionImpl requestExecution,
				final ODataRequestListener requestListener) {
			this.requestExecution = requestExecution;
			this.requestListener = requestListener;
			// The batch is read from the execution, which holds the same request that
			// scheduleRequest wrapped.
			this.batchRequest = (ODataRequestParamBatch) requestExecution
					.getRequest();
			for (int i = 0; i < batchRequest.size(); i++) {
				final ODataRequestBatchItem item = batchRequest.get(i);
				if (item instanceof ODataRequestParamSingle) {
					requests.add((ODataRequestParamSingle) item);
				} else if (item instanceof ODataRequestChangeSet) {
					final ODataRequestChangeSet cs = (ODataRequestChangeSet) item;
					for (int j = 0; j < cs.size(); j++) {
						requests.add(cs.get(j));
					}
				}
			}
		}

		@Override
		protected void onPartReceived(final int statusCode,
				final String contentType,
				final Map<String, List<String>> responseHeaders,
				final String responseBody) {
			// Once the execution is canceled, parts are not processed; requestFinished is
			// called once from onResponseHandlingFinished.
			if (!requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {

				// Each part is tied to a request only by arrival order, so a part the server
				// leaves out or adds shifts every later match.
				final ODataRequestBatchItem requestBatchItem = batchRequest
						.get(messagePointer);

				if (requestBatchItem instanceof ODataRequestChangeSet) {
					// A pointer of -1 marks the first part of this change set, so a new empty
					// change-set response is appended and later parts fill it.
					if (changeSetPointer == -1) {
						ODataResponseChangeSet responseChangeSet = new ODataResponseChangeSetDefaultImpl(
								new ArrayList<ODataResponseSingle>());
						responseResultList.add(responseChangeSet);
					}
					final ODataRequestParamSingle request = ((ODataRequestChangeSet) requestBatchItem)
							.get(++changeSetPointer);
					final ODataResponseChangeSet responseChangeSet = (ODataResponseChangeSet) responseResultList
							.get(responseResultList.size() - 1);
					final ODataResponseSingle singleResponse = createSingleResponse(
							statusCode, responseBody, request,
							responseHeaders, contentType);
					// A null response means an error was already reported through doErrorCallback;
					// the part is dropped, but the pointers below still advance.
					if (singleResponse != null) {
						responseChangeSet.getResponses().add(singleResponse);
					}
					// After the change set's last part, changeSetPointer returns to -1 and
					// messagePointer moves to the next top-level item. For example, a change set
					// of 3 sees pointer values 0, 1, 2 and resets at 2. A failed change set is
					// answered by one error part, which ends it too.
					if (changeSetPointer == ((ODataRequestChangeSet) requestBatchItem)
							.size() - 1 || statusCode >= 400) {
						changeSetPointer = -1;
						messagePointer++;
					}
				} else {
					final ODataRequestParamSingle request = (ODataRequestParamSingle) requestBatchItem;
					final ODataResponseSingle singleResponse = createSingleResponse(
							statusCode, responseBody, request,
							responseHeaders, contentType);
					// messagePointer advances only after createSingleResponse, which reads it as
					// the index of the current item for delta and cache lookups.
					messagePointer++;
					if (singleResponse != null) {
						responseResultList.add(singleResponse);
					}
				}
			}
		}

		/**
		 * Builds one part's response. A 200, 201, 202 or 204 with a body is parsed against the
		 * CSDL, a 304 reuses the cached payload, and any other status becomes an Error payload;
		 * parse failures are reported and yield null.
		 */
		private ODataResponseSingle createSingleResponse(final int statusCode,
				final String responseBody, final ODataRequestParamSingle request,
				final Map<String, List<String>> responseHeaders,
				final String contentType) {
			ODataPayload payload = null;
			ODataPayload.Type payloadType = ODataPayload.Type.None;
			if (statusCode == 200 || statusCode == 201 || statusCode == 202
					|| statusCode == 204) {
				// A success status with a null body gives a response of type None with a null
				// payload.
				if (responseBody != null) {
					try {
						String resourcePath = request.getResourcePath();

						// A path starting with "$" refers to another request's content ID; the
						// lookup map is built from every request in the batch, not just those
						// answered so far.
						if (resourcePath.startsWith("$")) {
							final HashMap<String, String> contentIds = new HashMap<>();
							for (final ODataRequestParamSingle req : requests) {
								if (req.getContentID() != null) {
									contentIds.put(req.getContentID(),
											req.getResourcePath());
								}
							}
							resourcePath = resolveContentId(resourcePath,
									contentIds);
						}
						// The resolved path is written back onto the request, so the caller's
						// request object carries the concrete path afterwards.
						request.setResourcePath(resourcePath);
						final URLParser.URLParserResult parserResult = URLParser
								.parseURL(
										csdl,
										resourcePath,
										request.getMode(),
										requestExecution
												.getContentIDStorage());

						payload = processResult(parserResult, request,
								responseBody, statusCode, contentType);
						payloadType = parserResult.getType();

						// If a delta path was used for this item, the parsed payload is merged
						// into the cached one before it is returned.
						if (requestExecution.getDeltaPath(messagePointer) != null) {
							payload = mergeDeltaToCache(messagePointer,
									requestExecution, payload);
						}
					} catch (final ODataException e) {
						if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore
								.getLogger().getLogLevel())) {
							OnlineODataStore.getLogger().logError(
									"ODataBatchImplAsync.onPartReceived failed.", e);
						}
						doErrorCallback(requestExecution, requestListener, e);
						return null;
					}
				}
			} else if (statusCode == 304) {
				// A 304 marks the execution as not updated and hands back the cached payload for
				// this item; the payload type stays None.
				requestExecution.setUpdated(false);
				payload = requestExecution.getCachedPayload(messagePointer);
			} else {
				try {
					payload = createErrorPayload(responseBody, statusCode,
							contentType);
					payloadType = ODataPayload.Type.Error;
				} catch (final ODataParserException e) {
					if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
						OnlineODataStore.getLogger().logError(
								"ODataBatchImplAsync.onPartReceived was unable to parse error body", e);
					}
					doErrorCallback(requestExecution, requestListener, e);
					return null;
				}
			}
			// Response headers are converted together with the part's own status code, and the
			// request's custom tag is carried over so callers can match results to requests.
			return new ODataResponseSingleDefaultImpl(payloadType,
					payload, InternalUtils.convertResponseHeaderMap(responseHeaders,
							statusCode), request.getCustomTag());
		}

		/**
		 * Replaces a leading "$id" with the path stored for that content ID. With {"1" ->
		 * "Orders"}, "$1/Items" becomes "Orders(0)/Items" and "$1" becomes "Orders"; an unknown ID
		 * or a null path throws InvalidResourcePath.
		 */
		private String resolveContentId(String resourcePath,
				final HashMap<String, String> contentIds)
				throws ODataContractViolationException {
			if (resourcePath == null) {
				final ODataContractViolationException e = new ODataContractViolationException(
						ODataContractViolationException.ErrorCode.InvalidResourcePath);
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
						.getLogLevel())) {
					OnlineODataStore
							.getLogger()
							.logError(
									"ODataBatchImplAsync.resolveContentId was unable to resolve Resource path:"
											+ resourcePath, e);
				}
				throw e;
			} else {
				// The loop repeats while the result still starts with "$", so an ID that maps to
				// another "$" reference is resolved in turn.
				while (resourcePath.startsWith("$")) {
					final String newResourcePath;
					final int endOfContentId = resourcePath.indexOf("/");
					final String idName;
					if (endOfContentId > 0) {
						idName = resourcePath.substring(1, endOfContentId);
					} else {
						idName = resourcePath.substring(1);
					}
					final String idResourcePath = contentIds.get(idName);
					if (idResourcePath == null) {
						final ODataContractViolationException e = new ODataContractViolationException(
								ODataContractViolationException.ErrorCode.InvalidResourcePath);
						if (ClientLogLevel.ERROR
								.isEnabled(OnlineODataStore.getLogger()
										.getLogLevel())) {
							OnlineODataStore
									.getLogger()
									.logError(
											"ODataBatchImplAsync.resolveContentId was unable to resolve Resource path:"
													+ resourcePath, e);
						}
						throw e;
					}
					newResourcePath = idResourcePath;
					if (endOfContentId > 0) {
						// "(0)" is put between the resolved path and the rest whenever a segment
						// follows the ID.
						resourcePath = newResourcePath
								+ "(0)"
								+ resourcePath.substring(endOfContentId);
					} else {
						resourcePath = newResourcePath;
					}
				}
				return resourcePath;
			}
		}

		@Override
		protected void onResponseHandlingFinished(final IReceiveEvent event) {
			// A canceled execution gets only requestFinished, with no response set and no
			// requestServerResponse.
			if (requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {
				requestListener.requestFinished(requestExecution);
			} else {
				final Map<ODataResponse.Headers, String> headers = InternalUtils.convertResponseHeaderMap(
						event.getResponseHeaders(),
						event.getResponseStatusCode());
				// The batch response holds the results in arrival order, next to the outer
				// response's converted headers and its raw headers.
				requestExecution.setResponse(new ODataResponseBatchDefaultImpl(
						responseResultList,
						headers,
						event.getResponseHeaders(),
						requestExecution.getRequest().getCustomTag()));
				// Status is set to Complete before the callbacks, so listeners see the final state
				// in both requestServerResponse and requestFinished.
				requestExecution.setStatus(ODataRequestExecution.Status.Complete);
				requestListener.requestServerResponse(requestExecution);
				requestListener.requestFinished(requestExecution);
			}
		}

		@Override
		protected void onEmptyBody(final IReceiveEvent event) {
		}

		/**
		 * Handles an error answer to the whole batch: the body is read as text, turned into one
		 * Error payload, and appended as a single response.
		 */
		@Override
		protected void onErrorReceived(final IReceiveEvent event)
				throws IOException {
			final int statusCode = event.getResponseStatusCode();
			final String contentType = event.getContentType();
			final Map<String, List<String>> responseHeaders = event.getResponseHeaders();
			final InputStream stream = event.getStream();
			final BoundedBufferedReader reader = new BoundedBufferedReader(
					new InputStreamReader(stream, "UTF-8"));
			final StringBuilder responseBody = new StringBuilder();
			// The first line is skipped.
			reader.readLine();
			String responseLine;
			// The lines are concatenated without separators.
			while ((responseLine = reader.readLine()) != null) {
				responseBody.append(responseLine);
			}
			try {
				final ODataPayload payload = createErrorPayload(
						responseBody.toString(), statusCode, contentType);
				final ODataPayload.Type payloadType = ODataPayload.Type.Error;
				// The custom tag comes from the flattened request list at messagePointer, which is
				// then advanced.
				responseResultList
						.add(new ODataResponseSingleDefaultImpl(payloadType,
								payload, InternalUtils.convertResponseHeaderMap(
										responseHeaders, statusCode), requests
										.get(messagePointer++).getCustomTag()));
			} catch (final ODataParserException e) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger()
						.getLogLevel())) {
					OnlineODataStore.getLogger().logError(
							"ODataBatchImplAsync.onPartReceived was unable to parse error body", e);
				}
				// If the error body cannot be parsed, nothing is appended and the failure goes to
				// the error callback instead.
				doErrorCallback(requestExecution, requestListener, e);
			}
		}
	}
}
