package com.sap.smp.client.httpc;

/**
 * The HTTP methods a conversation can use. PATCH and MERGE go out as POST with an
 * <code>X-HTTP-Method</code> header, since {@link java.net.HttpURLConnection} refuses them.
 */
public enum HttpMethod
{
	GET, POST, PUT, DELETE, PATCH, MERGE
}
