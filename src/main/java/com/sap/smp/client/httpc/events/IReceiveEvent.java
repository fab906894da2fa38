package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.IContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A response received. Header names are looked up without regard to case.
 */
public interface IReceiveEvent
{
	int getResponseStatusCode();

	Map<String, List<String>> getResponseHeaders();

	String getContentType();

	/**
	 * @return a reader on the body when the response is text, otherwise null.
	 */
	InputStreamReader getReader();

	InputStream getStream();

	ISendEvent getSendEvent();

	URL getResponseURL();

	IContext getConversationContext();

	/**
	 * Helpers for reading responses.
	 */
	class Util
	{
		/**
		 * Reads the whole body, line breaks included.
		 */
		public static String getResponseBody(Reader reader) throws IOException
		{
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1)
				sb.append(buf, 0, n);
			return sb.toString();
		}
	}
}
