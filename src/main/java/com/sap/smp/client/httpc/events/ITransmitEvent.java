package com.sap.smp.client.httpc.events;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

/**
 * The body of a request being written.
 */
public interface ITransmitEvent
{
	OutputStream getStream();

	/**
	 * @return a UTF-8 writer on {@link #getStream()}.
	 */
	Writer getWriter();

	Map<String, String> getRequestHeaders();
}
