package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;

import java.net.URL;
import java.util.Date;

/**
 * Keeps track of the scheduled and currently executing asynchronous media 
 * resource downloading.
 * 
 */
class ODataDownloadMediaExecutionImpl implements ODataDownloadMediaExecution {

	/**
	 * Shared by all instances, so two executions for the same URL in the same millisecond still
	 * get different ids.
	 */
	private static int counter = 0;

	private static synchronized int nextCounter() {
		return counter++;
	}

	private String uniqueId;
	private URL url;
	private IHttpConversation conversation;
	private ODataDownloadMediaExecution.Status status;

	/**
	 * Creates a new execution for the given URL.
	 * @param url The URL of the media resource.
	 */
	public ODataDownloadMediaExecutionImpl(URL url) {
		this.url = url;

		if (this.url == null) {
			// With no URL the id has the form "id_" + counter + "_" + current millis.
			this.uniqueId = "id_" + nextCounter() + "_" + new Date().getTime();
		} else {
			// The id is URL hash, counter and current millis. A hash of -42 with counter 7 gives
			// "id-42_7_" followed by the millis.
			this.uniqueId = "id" + this.url.hashCode() + "_" + nextCounter() + "_"
					+ new Date().getTime();
		}
	}

	@Override
	public String getUniqueId() {
		return this.uniqueId;
	}

	@Override
	public ODataDownloadMediaExecution.Status getStatus() {
		return this.status;
	}

	/**
	 * Sets the current execution status.
	 * @param executionStatus The current execution status.
	 */
	public void setStatus(ODataDownloadMediaExecution.Status executionStatus) {
		this.status = executionStatus;
	}

	@Override
	public URL getURL() {
		return this.url;
	}

	@Override
	public void cancelExecution() {		
		// Only the conversation is told. The status is changed by the conversation's cancellation
		// callbacks.
		this.conversation.cancel();
	}

	/**
	 * Sets the current conversation.
	 * @param conversation The conversation involved in this execution.
	 */
	public void setConversation(IHttpConversation conversation) {
		this.conversation = conversation;
	}

}
