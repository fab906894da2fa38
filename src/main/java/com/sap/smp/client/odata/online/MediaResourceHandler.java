/*
 * Starts an asynchronous GET for a media resource and reports the outcome through an
 * ODataDownloadMediaListener. scheduleReadMediaResource creates an execution marked InProgress and
 * tells the listener the download started. It then starts a conversation whose flow and response
 * callbacks all go to one MediaCommunicationListener. That listener uses the execution's status as
 * shared state: the response, error and cancellation callbacks set Success, Error or Canceled.
 * onCompletion then turns that status into a failure callback where needed, sets Complete and
 * calls mediaDownloadFinished.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution.Status;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.impl.ODataDownloadMediaResultDefaultImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Handles scheduling and monitoring the downloading of a media resource from an OData service.
 */
class MediaResourceHandler {

	private HttpConversationManager conversationManager;

	/**
	 * Creates a new MediaResourceHandler and initializes it.
	 * @param conversationManager The HttpConversationManager used to create the 
	 *                            conversations for the scheduled media downloads.
	 */
	public MediaResourceHandler(HttpConversationManager conversationManager) {
		this.conversationManager = conversationManager;
	}

	/**
	 * Schedules a media resource download request.
	 * @param url The URL of the media resource.
	 * @param listener The listener notified about the download progress.
	 */
	public ODataDownloadMediaExecution scheduleReadMediaResource(URL url,
			ODataDownloadMediaListener listener) {
		// Both arguments are checked before the listener is notified, so a null argument produces
		// no callbacks at all.
		if (url == null) {
			throw new NullPointerException("URL is null.");
		}

		if (listener == null) {
			throw new NullPointerException("ODataDownloadMediaListener is null.");
		}

		ODataDownloadMediaExecutionImpl mediaRequestExecution 
				= new ODataDownloadMediaExecutionImpl(url);
		mediaRequestExecution
				.setStatus(ODataDownloadMediaExecution.Status.InProgress);

		listener.mediaDownloadStarted(mediaRequestExecution);

		IHttpConversation conversation = conversationManager.create(url);
		conversation.setMethod(HttpMethod.GET);

		MediaCommunicationListener mediaCommunicationListener 
				= new MediaCommunicationListener(mediaRequestExecution,
				listener);
		conversation.setFlowListener(mediaCommunicationListener);
		conversation.setResponseListener(mediaCommunicationListener);

		conversation.start();

		// The conversation is attached after start, so once this method returns cancelExecution
		// has a conversation to cancel.
		mediaRequestExecution.setConversation(conversation);

		return mediaRequestExecution;
	}

	/**
	 * Handles callbacks from the HTTP conversation.
	 */
	private class MediaCommunicationListener implements
			IConversationFlowListener, IResponseListener {

		/**
		 * exception and msg are written by whichever callback ends the request and read later in
		 * onCompletion, which reports them to the listener.
		 */
		private ODataException exception;
		private String msg;

		private final ODataDownloadMediaExecutionImpl mediaRequestExecution;
		private final ODataDownloadMediaListener mediaRequestListener;

		/**
		 * Creates a new MediaCommunicationListener.
		 * @param mediaRequestExecution The execution whose status is tracked.
		 * @param mediaRequestListener The listener notified about the download progress.
		 */
		public MediaCommunicationListener(
				ODataDownloadMediaExecutionImpl mediaRequestExecution,
				ODataDownloadMediaListener mediaRequestListener) {
			this.mediaRequestExecution = mediaRequestExecution;
			this.mediaRequestListener = mediaRequestListener;
		}

		@Override
		public void onResponseReceived(IReceiveEvent event) throws IOException {
			// A cancellation or communication error that arrived first keeps its status, and no
			// success result is delivered after it.
			if (mediaRequestExecution.getStatus() == Status.Canceled
					|| mediaRequestExecution.getStatus() == Status.Error) {
				// Request was canceled or error occurred.
				return;
			}

			int statusCode = event.getResponseStatusCode();
			Map<String, List<String>> responseHeaders = event.getResponseHeaders();

			// A 204 response counts as success with no stream, a null content type and zero
			// length.
			if (statusCode == 204) {
				mediaRequestExecution
						.setStatus(ODataDownloadMediaExecution.Status.Success);
				ODataDownloadMediaResult result = new ODataDownloadMediaResultDefaultImpl(
						null, null, 0, responseHeaders);
				mediaRequestListener.mediaDownloadServerResponse(
						mediaRequestExecution, result);
				return;
			} else if (statusCode == 200 || statusCode == 201
					|| statusCode == 202) {
				// A missing Content-Type leaves null, and only the first value is used,
				// lowercased.
				String contentType = null;
				List<String> headers = responseHeaders
						.get(ODataOnlineStrategyAsync.CONTENT_TYPE);
				if (headers != null) {
					contentType = headers.get(0).toLowerCase();
				}

				// A missing Content-Length leaves 0, and a non-numeric value makes Long.valueOf
				// throw NumberFormatException out of this callback.
				long contentLength = 0;
				List<String> contentLengthList = responseHeaders
						.get(ODataOnlineStrategyAsync.CONTENT_LENGTH);
				if (contentLengthList != null) {
					contentLength = Long.valueOf(contentLengthList.get(0));
				}

				mediaRequestExecution
						.setStatus(ODataDownloadMediaExecution.Status.Success);
				// The body is wrapped so that closing it from the listener leaves the
				// conversation's underlying stream open.
				ODataDownloadMediaResult result = new ODataDownloadMediaResultDefaultImpl(
						new DecoratedFilterInputStream(event.getStream()), contentType, contentLength,
						responseHeaders);
				mediaRequestListener.mediaDownloadServerResponse(
						mediaRequestExecution, result);
			} else {
				// Any other code, such as 404, marks Error and stores the status code and response
				// body in an exception; the listener hears of the failure only in onCompletion.
				mediaRequestExecution
						.setStatus(ODataDownloadMediaExecution.Status.Error);
				String responseBody = "";
				Reader reader = event.getReader();
				if (reader != null) {
					responseBody = IReceiveEvent.Util.getResponseBody(event.getReader());
				}
				exception = new ODataNetworkException(
						ODataNetworkException.ErrorCode.ResponseError,
						new ODataNetworkException.AdditionalNetworkExceptionInfo(
								String.valueOf(statusCode), responseBody, null));
				return;
			}

		}

		@Override
		public void onCancellationByRequestFilter(ICancellationEvent event) {
			// Each cancellation callback leaves an already successful download alone and otherwise
			// records a reason in msg, which onCompletion puts into the exception.
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Canceled);
				msg = "Cancellation by request filter.";
			}
		}

		@Override
		public void onCancellationByRequestListener(ICancellationEvent event) {
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Canceled);
				msg = "Cancellation by request listener.";
			}
		}

		@Override
		public void onCancellationByResponseFilter(ICancellationEvent event) {
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Canceled);
				msg = "Cancellation by response filter.";
			}
		}

		@Override
		public void onExternalCancellation(ICancellationEvent event) {
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Canceled);
				msg = "External cancellation.";
			}
		}

		@Override
		public void onMaximumRestartsReached(ICancellationEvent event) {
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Canceled);
				msg = "Maximum restarts reached.";
			}
		}

		@Override
		public void onCommunicationError(IOException e) {
			// An I/O failure after a successful response is ignored; otherwise the exception
			// message is kept as the error detail.
			if (mediaRequestExecution.getStatus() != Status.Success) {
				mediaRequestExecution.setStatus(Status.Error);
				exception = new ODataNetworkException(
						ODataNetworkException.ErrorCode.ResponseError,
						e,
						new ODataNetworkException.AdditionalNetworkExceptionInfo(
								null, e.getMessage(), null));
			}
		}

		@Override
		public void onCompletion() {
			// Success has no case here, so a successful download only receives
			// mediaDownloadFinished below.
			switch (mediaRequestExecution.getStatus()) {
			case Canceled:
				exception = new ODataNetworkException(
						ODataNetworkException.ErrorCode.ResponseError, 
						new ODataNetworkException.AdditionalNetworkExceptionInfo(
								null, msg, null));
				mediaRequestListener.mediaDownloadFailed(mediaRequestExecution,
						exception);
				break;
			case Error:
				mediaRequestListener.mediaDownloadFailed(mediaRequestExecution,
						exception);
				break;
			// InProgress means the conversation ended with neither a response nor an error
			// callback, and this is reported as an InternalError.
			case InProgress:
				mediaRequestExecution
						.setStatus(ODataDownloadMediaExecution.Status.Error);
				msg = "Conversation finished without any result or error.";
				exception = new ODataNetworkException(
						ODataNetworkException.ErrorCode.InternalError,
						new ODataNetworkException.AdditionalNetworkExceptionInfo(
								null, msg, null));
				mediaRequestListener.mediaDownloadFailed(mediaRequestExecution,
						exception);
				break;
			}

			// Complete is set after any failure callback, so the listener sees Canceled or Error
			// in mediaDownloadFailed and Complete in mediaDownloadFinished.
			mediaRequestExecution
					.setStatus(ODataDownloadMediaExecution.Status.Complete);
			mediaRequestListener.mediaDownloadFinished(mediaRequestExecution);
		}
		
		/**
		 * Reads go straight through to the wrapped stream, but close does nothing.
		 */
		private class DecoratedFilterInputStream extends FilterInputStream {
			protected DecoratedFilterInputStream(InputStream in) {
				super(in);
			}

			@Override
			public void close() throws IOException {
				// Closing is intentionally ignored.
			}
		}
	}

}
