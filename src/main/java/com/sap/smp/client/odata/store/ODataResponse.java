package com.sap.smp.client.odata.store;

import java.util.List;
import java.util.Map;

/**
 * The answer to a request: its headers and the caller's tag.
 */
public interface ODataResponse {

	/**
	 * The headers a response offers by name; Code is the HTTP status code. The names are those
	 * of the HTTP headers.
	 */
	public static enum Headers {
		Code, ETag, Location
	}

	Map<Headers, String> getHeaders();

	Map<String, List<String>> getAllHttpHeaders();

	boolean isBatch();

	String getCustomTag();
}
