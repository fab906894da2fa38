package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;

import java.io.IOException;

/**
 * Takes part in sending a request. A non-null result of {@link #onRequestHeaderSending(ISendEvent)}
 * cancels the conversation.
 */
public interface IRequestListener
{
	Object onRequestHeaderSending(ISendEvent event);

	Object onRequestBodySending(ITransmitEvent event) throws IOException;
}
