/*
 * Opens an online OData store: it gets the service's metadata XML from a local database keyed by
 * the service URL, or by an HTTP GET of that URL plus "$metadata". It then parses the XML into a
 * CSDL document, stores newly downloaded metadata, and passes a new OnlineODataStore to the open
 * listener if cancel was not called before that point. Each download is made blocking by starting
 * a conversation and waiting on a one-count latch given to a SyncConversationListener. Failures
 * are sent to storeOpenError, and the metadataErrorReported flag keeps run from sending a second,
 * generic error.
 */
package com.sap.smp.client.odata.online;

import static com.sap.smp.client.odata.online.OnlineODataStore.getLogger;
import static com.sap.smp.client.supportability.ClientLogLevel.DEBUG;
import static com.sap.smp.client.supportability.ClientLogLevel.ERROR;
import static com.sap.smp.client.supportability.ClientLogLevel.INFO;

import android.content.Context;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.ITextBasedResponseDetector;
import com.sap.smp.client.httpc.JsonContentResponseDetector;
import com.sap.smp.client.httpc.XmlContentResponseDetector;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataNetworkException.AdditionalNetworkExceptionInfo;
import com.sap.smp.client.odata.exception.ODataNetworkException.ErrorCode;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlException;
import com.sap.xscript.csdl.CsdlFetcher;
import com.sap.xscript.csdl.CsdlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import net.sqlcipher.database.SQLiteException;

/**
 * Works as the cancel handle and as the Runnable that does the open; run does all its work,
 * including the network waits, on the thread that calls it, and reports results only through
 * openListener.
 */
class OpenExecution implements OnlineODataStore.ODataStoreOpenExecution, Runnable {

	/**
	 * ETM measurement ids: the open-store measurement covers all of run, and the download
	 * measurement is switched to the parse measurement by next() once the XML is in hand.
	 */
	private static final String IID_DOWNLOADMETA = "__odata_downloadMetadata";
	private static final String IID_OPENSTORE = "__odata_openStore";
	private static final String IID_PARSEMETA = "__odata_parseMetadata";

	/**
	 * Appended to the metadata conversation so that responses with these XML content types, or
	 * with JSON content, are detected as text-based.
	 */
	public static final ITextBasedResponseDetector ODATA_TBR_DETECTOR = new CompositeTextBasedResponseDetector(
			new XmlContentResponseDetector("application/xml", "application/atom+xml"),
			new JsonContentResponseDetector());

	/**
	 * Volatile because cancel may be called from a thread other than the one running run; it is
	 * read only once, just before storeOpened.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set once a storeOpenError has been sent while downloading metadata.
	 */
	private volatile boolean metadataErrorReported = false;
	private final Context context;
	private final URL url;
	private final HttpConversationManager conversationManager;
	/**
	 * Set by run from the parsed metadata and passed to the new store.
	 */
	private CsdlDocument csdl;
	private final OnlineODataStore.OpenListener openListener;
	private final OnlineODataStore.OnlineStoreOptions options;

	OpenExecution(Context context, URL url, HttpConversationManager conversationManager,
			OnlineODataStore.OpenListener openListener, OnlineODataStore.OnlineStoreOptions options) {
		this.context = context;
		this.url = url;
		this.conversationManager = conversationManager;
		this.openListener = openListener;
		this.options = options;
	}

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		// Started before the try so that the stop in the finally block always has a matching
		// start, even on early returns.
		if (ETMChecker.isETMPresent())
			ElapsedTimeMeter.getInstance().start(IID_OPENSTORE, "Opening online store", false);
		Persistency storePersistency = null;
		try {
			if (INFO.isEnabled(getLogger().getLogLevel()))
				getLogger().logInfo(
						"Opening new OnlineODataStore: url = '" + url + "'" + ", options.format = '"
								+ (options != null ? options.format : "<option argument is null>") + "'");
			if (ETMChecker.isETMPresent())
				ElapsedTimeMeter.getInstance().start(IID_DOWNLOADMETA, "Downloading metadata", false);

			// Build onlineODataStore's storePersistency metadata DB.
			final String storeDBName = "odata_" + url.hashCode() + "_store.db";
			// Closed in the finally block on every path once it has been created, including the
			// early returns below.
			storePersistency = UnsecuredPersistencyImpl.newInstance(context, storeDBName, "storeTable");

			String metadataXml;
			ODataMetadata metadata = null;
			// Because of the short-circuit, a forced download skips the lookup and leaves metadata
			// null, so after this branch metadata is null exactly when the XML was downloaded.
			if (options.forceMetadataDownload || (metadata = (ODataMetadata) storePersistency.get(url.toString())) == null) {
				// If metadata is not there in the DB (or if forceMetadataDownload = true), download it.
				metadataXml = downloadMetadata();
				// A null result means no body was read. The response listener may already have
				// reported a more specific error, in which case no second storeOpenError is
				// sent.
				if (metadataXml == null) {
					if (!metadataErrorReported)
						openListener.storeOpenError(new ODataNetworkException(ErrorCode.NetworkError));
					// The finally block still closes the database and stops the timers on this
					// early return.
					return;
				}
			} else
				metadataXml = metadata.getXml();

			if (ETMChecker.isETMPresent())
				ElapsedTimeMeter.getInstance().next(IID_PARSEMETA, "Parsing metadata");
			try {
				CsdlParser csdlParser = new CsdlParser();
				// The fetcher is needed because OPTION_RESOLVE_REFERENCES makes the parser load
				// referenced documents, which it does with blocking GETs on this same thread.
				csdlParser.setCsdlFetcher(new OnlineStoreCsdlFetcher(this.conversationManager));
				csdlParser.setCsdlOptions(CsdlParser.OPTION_RESOLVE_REFERENCES | CsdlParser.OPTION_ATTRIBUTE_ANNOTATIONS);
				csdl = csdlParser.parse(metadataXml, "");
			} catch (CsdlException e) {
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Metadata parsing error", e);
				openListener.storeOpenError(new ODataParserException(
						ODataParserException.ErrorCode.MetadataDeserializationError, e));
				return;
			}
			// Per the rule at the download branch, this stores only freshly downloaded metadata
			// and replaces any older entry; cached metadata is parsed again on each open but not
			// written back.
			if (metadata == null || options.forceMetadataDownload) {
				metadata = ODataAPIBridge.inst.createMetadata(csdl, metadataXml);
				storePersistency.put(url.toString(), metadata);
			}

			// Cancelling earlier does not stop the download, parse or caching above; a cancelled
			// open simply reports neither storeOpened nor an error.
			if (!cancelled) {
				final OnlineODataStore store = new OnlineODataStore(context, conversationManager, url, metadata, csdl,
						options);
				openListener.storeOpened(store);
			}
		} catch (Exception e) {
			// A SQLiteException whose message is exactly "not an error" is reported to the
			// listener without a log.
			if ((e instanceof SQLiteException) && ("not an error".equals(e.getMessage()))) {
				openListener.storeOpenError(new ODataParserException(
						ODataParserException.ErrorCode.MetadataDeserializationError, e));
			} else {
				// Every other failure, including ones from the persistency layer or
				// createMetadata, is logged and reported as a metadata deserialization error.
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError(
							"Error opening new OnlineODataStore: url = '" + (url) + "'" + ", options.format = '"
									+ (options != null ? options.format : "<option argument is null>") + "'", e);
				openListener.storeOpenError(new ODataParserException(
						ODataParserException.ErrorCode.MetadataDeserializationError, e));
			}
		} finally {
			// Null here when newInstance threw before the assignment.
			if (storePersistency != null) {
				try {
					storePersistency.close();
				} catch (IOException e) {
					if (ERROR.isEnabled(getLogger().getLogLevel())) {
						getLogger().logError("Cant close the metadata persistency DB, since it is already closed.", e);
					}
				}
			}
			if (INFO.isEnabled(getLogger().getLogLevel()))
				getLogger().logInfo(
						"Finished opening new OnlineODataStore: url = '" + (url) + "'" + ", options.format = '"
								+ (options != null ? options.format : "<option argument is null>") + "'");
			if (ETMChecker.isETMPresent())
				ElapsedTimeMeter.getInstance().stop(IID_OPENSTORE);
		}
	}

	/**
	 * Returns the metadata body or null, blocking until the conversation finishes; whenever it or
	 * its response listener reports an error, metadataErrorReported is set so run does not report
	 * again.
	 */
	private String downloadMetadata() {
		try {
			if (DEBUG.isEnabled(getLogger().getLogLevel()))
				getLogger().logDebug(
						"Downloading metadata during the creation of new OnlineODataStore: url = '" + (url) + "'"
								+ ", options.format = '"
								+ (options != null ? options.format : "<option argument is null>") + "'");

			String metadataUrl = url.toExternalForm();
			// Adds a slash only when needed, so a base ending in "svc" and one ending in "svc/"
			// both give "svc/$metadata".
			metadataUrl += metadataUrl.endsWith("/") ? "$metadata" : "/$metadata";
			// Hides the field only inside this try block; the debug message in the finally block
			// uses the field.
			URL url = null;

			// One count, held by the flow listener; the loop below waits on it until the
			// conversation is done.
			CountDownLatch doneSignal = new CountDownLatch(1);
			SyncConversationListener conversationListener = new SyncConversationListener(doneSignal);
			IHttpConversation conversation;
			try {
				url = new URL(metadataUrl);
				conversation = conversationManager.create(url);
			} catch (MalformedURLException e) {
				// cannot really happen since we just constructed
				// the URL from a valid URL (at least, in theory)
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Malformed metadata url when opening new OnlineODataStore", e);
				// The flag is set so that run, seeing the null return, does not send a second
				// error.
				openListener.storeOpenError(new ODataNetworkException(ErrorCode.InternalError, e));
				metadataErrorReported = true;
				return null;
			}
			conversation.setMethod(HttpMethod.GET);
			// Add Flow Listener to know after connection is completed.
			conversation.setFlowListener(conversationListener);
			// Add response listener to process response.
			CompositeTextBasedResponseDetector.appendDetector(conversation, ODATA_TBR_DETECTOR);
			// Keeps the body for the return below and reports status, reading and non-text
			// failures itself.
			MetadataResponseListener md = new MetadataResponseListener();
			conversation.setResponseListener(md);

			if (DEBUG.isEnabled(getLogger().getLogLevel()))
				getLogger().logDebug("Firing HTTP conversation to download metadata");

			// fire it
			conversation.start();

			// The latch fires once. After await returns, the loop rechecks completion and stops on
			// a recorded exception. An interrupt is logged, the interrupt flag is restored and the
			// wait stops.
			while (!conversationListener.isCompleted()) {
				if (conversationListener.getException() != null)
					break;
				try {
					if (DEBUG.isEnabled(getLogger().getLogLevel()))
						getLogger().logDebug("Awaiting for completion of metadata request");
					doneSignal.await();
				} catch (InterruptedException e) {
					if (ERROR.isEnabled(getLogger().getLogLevel()))
						getLogger().logError("Waiting for metadata request was interrupted", e);
					Thread.currentThread().interrupt();
					break;
				}
			}

			// A failure recorded by the flow listener is reported here in addition to anything the
			// response listener already sent.
			if (conversationListener.getException() != null) {
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Conversation listener has a valid exception caught during metadata download",
							conversationListener.getException());
				openListener.storeOpenError(new ODataNetworkException(ErrorCode.NetworkError,
						conversationListener.getException()));
				metadataErrorReported = true;
			}

			// Null when no body was read: error status, no reader, a read failure, or no response
			// at all.
			return md.getMetadata();
		} finally {
			if (DEBUG.isEnabled(getLogger().getLogLevel())) {
				getLogger()
						.logDebug(
								"Finished downloading metadata during the creation of new OnlineODataStore: url = '"
										+ (url)
										+ "'"
										+ ", options.format = '"
										+ (options != null ? options.format : "<option argument is null>") + "'");
			}
		}
	}

	/**
	 * Keeps the text of a successful metadata response; every failure branch reports to
	 * openListener and sets the shared flag before returning.
	 */
	private class MetadataResponseListener implements IResponseListener {

		private String metadataXml = null;

		public void onResponseReceived(IReceiveEvent receiveEvent) throws IOException {
			// Records that the response details were already logged at debug level, so the
			// non-text branch does not log them twice.
			boolean handled = false;
			if (DEBUG.isEnabled(getLogger().getLogLevel())) {
				getLogger().logDebug("Received response to metadata request. Details:");
				SAPLoggerUtils.logResponseDetails(receiveEvent, getLogger(), DEBUG, true, true);
				handled = true;
			}
			// Only codes of 400 and above count as failures; for example a 404 is reported with
			// "404" as the extra info, while any lower code is read as a body.
			if (receiveEvent.getResponseStatusCode() >= 400) {

				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Failed to get metadata. " + "Status code: " + receiveEvent.getResponseStatusCode());

				openListener.storeOpenError(new ODataNetworkException(ErrorCode.NetworkError,
						new AdditionalNetworkExceptionInfo(Integer.toString((receiveEvent.getResponseStatusCode())),
								null, null)));
				metadataErrorReported = true;
			} else {
				// read the metadata body.
				final InputStreamReader reader = receiveEvent.getReader();
				// A null reader is treated as a non-text response.
				if (reader != null) {
					try {
						metadataXml = IReceiveEvent.Util.getResponseBody(reader);
					} catch (Exception e) {
						if (ERROR.isEnabled(getLogger().getLogLevel())) {
							getLogger().logError("Error occured during reading raw metadata XML "
									+ "when opening new OnlineODataStore", e);
						}
						openListener.storeOpenError(new ODataNetworkException(ErrorCode.NetworkError, e));
						metadataErrorReported = true;
					}
				} else {
					if (ERROR.isEnabled(getLogger().getLogLevel())) {
						getLogger().logError("The response to the metadata request was not text. Details:");
						if (!handled)
							SAPLoggerUtils.logResponseDetails(receiveEvent, getLogger(), ERROR, true, true);
					}
					openListener.storeOpenError(new ODataNetworkException(ErrorCode.NetworkError));
					metadataErrorReported = true;
				}
			}
		}

		public String getMetadata() {
			return this.metadataXml;
		}
	}

	/**
	 * Unlike the metadata listener, failures here are only logged; getCsdl then returns null.
	 */
	private class CsdlResponseListener implements IResponseListener {

		private String csdl = null;

		public void onResponseReceived(IReceiveEvent receiveEvent) throws IOException {
			if (receiveEvent.getResponseStatusCode() >= 400) {

				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Failed to get csdl. " + "Status code: " + receiveEvent.getResponseStatusCode());
			} else {
				final InputStreamReader reader = receiveEvent.getReader();
				if (reader != null) {
					try {
						csdl = IReceiveEvent.Util.getResponseBody(reader);
					} catch (Exception e) {
						if (ERROR.isEnabled(getLogger().getLogLevel())) {
							getLogger().logError("Error occured during reading csdl", e);
						}
					}
				}
			}
		}

		public String getCsdl() {
			return csdl;
		}
	}

	/**
	 * Fetches one referenced CSDL document for the parser in the same blocking way as the metadata
	 * download, but never calls openListener; every failure yields null.
	 */
	private class OnlineStoreCsdlFetcher extends CsdlFetcher {

		private HttpConversationManager conversationManager;

		public OnlineStoreCsdlFetcher(HttpConversationManager conversationManager) {
			this.conversationManager = conversationManager;
		}

		@Override
		public String fetch(String url) {
			String result = null;
			if (DEBUG.isEnabled(getLogger().getLogLevel()))
				getLogger().logDebug("Downloading Csdl. " + "url = '" + (url) + "'");

			CountDownLatch doneSignal = new CountDownLatch(1);
			SyncConversationListener conversationListener = new SyncConversationListener(doneSignal);
			IHttpConversation conversation;
			try {
				// A string that cannot be parsed as a URL is logged and yields null.
				conversation = conversationManager.create(new URL(url));
			} catch (MalformedURLException e) {
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Malformed csdl url in metadata", e);
				return result;
			}
			conversation.setMethod(HttpMethod.GET);
			// Add Flow Listener to know after connection is completed.
			conversation.setFlowListener(conversationListener);
			// Add response listener to process response.
			CsdlResponseListener cd = new CsdlResponseListener();
			conversation.setResponseListener(cd);

			// fire it
			conversation.start();

			// Same wait as the metadata download: stop on completion or on a recorded exception.
			while (!conversationListener.isCompleted()) {
				if (conversationListener.getException() != null)
					break;
				try {
					doneSignal.await();
				} catch (InterruptedException e) {
					if (ERROR.isEnabled(getLogger().getLogLevel()))
						getLogger().logError("Waiting for csdl download request was interrupted", e);
					// An interrupted wait gives up and returns null.
					return result;
				}
			}

			// When an exception was recorded, null is returned even if a body had been read.
			if (conversationListener.getException() != null) {
				if (ERROR.isEnabled(getLogger().getLogLevel()))
					getLogger().logError("Conversation listener has a valid exception caught during csdl download",
							conversationListener.getException());
			} else
				result = cd.getCsdl();

			return result;
		}
	}
}
