package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Sees each response before the response listener. {@link #RESTART_SIGNAL} runs the request again;
 * any other non-null result cancels the conversation.
 */
public interface IResponseFilter
{
	Object RESTART_SIGNAL = new Object();

	Object getDescriptor();

	Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException;
}
