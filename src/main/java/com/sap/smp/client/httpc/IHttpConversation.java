package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

/**
 * One HTTP request and its response, created by {@link HttpConversationManager#create(java.net.URL)}.
 * The flow listener's <code>onCompletion</code> is called exactly once, last, whatever the outcome.
 */
public interface IHttpConversation
{
	IHttpConversation setMethod(HttpMethod method);

	IHttpConversation addHeader(String name, String value);

	/**
	 * Sends the body in fixed-length streaming mode with the given length.
	 */
	IHttpConversation setContentLength(long length);

	IHttpConversation setFlowListener(IConversationFlowListener listener);

	IHttpConversation setRequestListener(IRequestListener listener);

	IHttpConversation setResponseListener(IResponseListener listener);

	/**
	 * Runs the exchange on the manager's executor.
	 */
	void start();

	/**
	 * Stops a running exchange; the flow listener hears <code>onExternalCancellation</code>.
	 */
	void cancel();
}
