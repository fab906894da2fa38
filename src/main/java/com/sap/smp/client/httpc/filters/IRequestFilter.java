package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Sees each request before it is sent. It passes on by returning <code>chain.filter()</code>; any other
 * non-null result cancels the conversation.
 */
public interface IRequestFilter
{
	Object getDescriptor();

	Object filter(ISendEvent event, IRequestFilterChain chain);
}
