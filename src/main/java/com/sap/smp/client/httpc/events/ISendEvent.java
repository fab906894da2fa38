package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.IContext;

import java.net.URL;
import java.util.Map;

/**
 * A request about to be sent. Its headers may still be changed.
 */
public interface ISendEvent
{
	URL getRequestURL();

	/**
	 * @return the request headers, a map that request filters and listeners may change.
	 */
	Map<String, String> getRequestHeaders();

	IContext getConversationContext();
}
