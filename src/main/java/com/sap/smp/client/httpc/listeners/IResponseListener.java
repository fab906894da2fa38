package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Receives the response of a conversation.
 */
public interface IResponseListener
{
	void onResponseReceived(IReceiveEvent event) throws IOException;
}
