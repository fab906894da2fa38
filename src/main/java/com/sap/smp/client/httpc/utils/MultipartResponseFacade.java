package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits a <code>multipart/mixed</code> response of embedded HTTP responses, such as an OData
 * <code>$batch</code> answer, into its parts; nested multiparts (change sets) are flattened.
 * An error status or a body that is not multipart goes to {@link #onErrorReceived(IReceiveEvent)};
 * {@link #onResponseHandlingFinished(IReceiveEvent)} comes last.
 */
public abstract class MultipartResponseFacade implements IResponseListener
{
	/**
	 * One embedded response: its status, Content-Type, headers and body.
	 */
	protected abstract void onPartReceived(int statusCode, String contentType, Map<String, List<String>> headers, String body);

	protected abstract void onResponseHandlingFinished(IReceiveEvent event);

	protected abstract void onEmptyBody(IReceiveEvent event);

	protected abstract void onErrorReceived(IReceiveEvent event) throws IOException;

	@Override
	public void onResponseReceived(IReceiveEvent event) throws IOException
	{
		String boundary = boundary(event.getContentType());
		if (event.getResponseStatusCode() >= 400 || boundary == null)
		{
			onErrorReceived(event);
		} else
		{
			String body = read(event.getStream());
			if (body.length() == 0)
				onEmptyBody(event);
			else
				parseMultipart(body, boundary);
		}
		onResponseHandlingFinished(event);
	}

	private void parseMultipart(String body, String boundary)
	{
		String delimiter = "--" + boundary;
		int pos = body.indexOf(delimiter);
		while (pos >= 0)
		{
			int start = pos + delimiter.length();
			if (body.startsWith("--", start))
				break;
			start = body.indexOf('\n', start) + 1;
			int end = body.indexOf("\n" + delimiter, start);
			if (start <= 0 || end < 0)
				break;
			String part = body.substring(start, end > start && body.charAt(end - 1) == '\r' ? end - 1 : end);
			parsePart(part);
			pos = end + 1;
		}
	}

	private void parsePart(String part)
	{
		Map<String, List<String>> mimeHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		String content = readHeaders(part, mimeHeaders);
		String type = first(mimeHeaders, "Content-Type");
		String nested = boundary(type);
		if (nested != null)
		{
			parseMultipart(content, nested);
			return;
		}
		// An embedded response: status line, headers, blank line, body.
		int eol = content.indexOf('\n');
		String statusLine = (eol < 0 ? content : content.substring(0, eol)).trim();
		String[] words = statusLine.split(" ");
		int status = words.length > 1 ? Integer.parseInt(words[1]) : 0;
		Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		String body = eol < 0 ? "" : readHeaders(content.substring(eol + 1), headers);
		onPartReceived(status, first(headers, "Content-Type"), headers, body);
	}

	/**
	 * Reads header lines into the map up to the first blank line.
	 * @return what follows the blank line.
	 */
	private static String readHeaders(String text, Map<String, List<String>> headers)
	{
		int pos = 0;
		while (pos < text.length())
		{
			int eol = text.indexOf('\n', pos);
			String line = (eol < 0 ? text.substring(pos) : text.substring(pos, eol)).trim();
			pos = eol < 0 ? text.length() : eol + 1;
			if (line.length() == 0)
				break;
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				String name = line.substring(0, colon).trim();
				List<String> values = headers.get(name);
				if (values == null)
				{
					values = new ArrayList<String>();
					headers.put(name, values);
				}
				values.add(line.substring(colon + 1).trim());
			}
		}
		return text.substring(pos);
	}

	private static String first(Map<String, List<String>> headers, String name)
	{
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @return the boundary of a multipart Content-Type, or null for any other type.
	 */
	private static String boundary(String contentType)
	{
		if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/"))
			return null;
		for (String param : contentType.split(";"))
		{
			String p = param.trim();
			if (p.toLowerCase(Locale.ENGLISH).startsWith("boundary="))
				return p.substring(9).replace("\"", "");
		}
		return null;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}
}
