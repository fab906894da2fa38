package com.sap.smp.client.odata.store;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A downloaded media resource: its stream, content type, length, ETag and HTTP headers.
 */
public interface ODataDownloadMediaResult {

	InputStream getInputStream();

	String getContentType();

	long getContentLength();

	String getETag();

	Map<String, List<String>> getAllHttpHeaders();
}
