package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Writes a <code>multipart/mixed</code> request body of embedded HTTP requests, such as an OData
 * <code>$batch</code>. Subclasses hand out the parts one by one through {@link #nextPart()}.
 */
public abstract class MultipartRequestFacade implements IRequestListener
{
	/**
	 * What the parts hold.
	 */
	public enum TypeSelector
	{
		/** Each part is an HTTP request (<code>application/http</code>). */
		HttpRequests
	}

	/**
	 * The next thing to write.
	 */
	public enum PartType
	{
		/** One request, described by {@link MultipartRequestFacade#onSettingSimpleRequestParameters(HttpRequestParameters)}. */
		SimpleRequest,
		/** Opens a nested multipart (a change set). */
		StartMultipart,
		/** Closes the nested multipart. */
		FinishMultipart
	}

	/**
	 * The request line and headers of one part.
	 */
	public static class HttpRequestParameters
	{
		public HttpMethod method;
		public URL url;
		public Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	private static final String CRLF = "\r\n";
	/**
	 * A pseudo-header of a part's request that becomes the part's own <code>Content-ID</code>.
	 */
	private static final String CONTENT_ID_TO_MIME = "Content-IDToMIME";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Only {@link TypeSelector#HttpRequests} exists. */
	private final TypeSelector typeSelector;
	private final String boundary = "batch_" + UUID.randomUUID();

	protected MultipartRequestFacade(TypeSelector typeSelector)
	{
		this.typeSelector = typeSelector;
	}

	/**
	 * Called before the first part is asked for.
	 */
	protected abstract void onPrepareSending(ITransmitEvent event) throws IOException;

	/**
	 * @return the next part, or null when all are written.
	 */
	protected abstract PartType nextPart();

	protected abstract void onSettingSimpleRequestParameters(HttpRequestParameters parameters);

	/**
	 * Writes the body of the current simple request to the event's stream.
	 */
	protected abstract void onSendingBody(ITransmitEvent event) throws IOException;

	@Override
	public Object onRequestHeaderSending(ISendEvent event)
	{
		event.getRequestHeaders().put("Content-Type", "multipart/mixed; boundary=" + boundary);
		return null;
	}

	@Override
	public Object onRequestBodySending(ITransmitEvent event) throws IOException
	{
		onPrepareSending(event);
		OutputStream out = event.getStream();
		String changeSet = null;
		PartType part;
		while ((part = nextPart()) != null)
		{
			switch (part)
			{
			case StartMultipart:
				changeSet = "changeset_" + UUID.randomUUID();
				write(out, "--" + boundary + CRLF + "Content-Type: multipart/mixed; boundary=" + changeSet + CRLF + CRLF);
				break;
			case FinishMultipart:
				write(out, "--" + changeSet + "--" + CRLF);
				changeSet = null;
				break;
			default:
				HttpRequestParameters parameters = new HttpRequestParameters();
				onSettingSimpleRequestParameters(parameters);
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(changeSet != null ? changeSet : boundary).append(CRLF);
				sb.append("Content-Type: application/http").append(CRLF);
				sb.append("Content-Transfer-Encoding: binary").append(CRLF);
				String contentId = parameters.headers.remove(CONTENT_ID_TO_MIME);
				if (contentId != null)
					sb.append("Content-ID: ").append(contentId).append(CRLF);
				sb.append(CRLF);
				// The request URI is relative to the service root that the $batch URL names.
				String file = parameters.url.getFile();
				sb.append(parameters.method.name()).append(' ').append(file.startsWith("/") ? file.substring(1) : file).append(" HTTP/1.1").append(CRLF);
				for (Map.Entry<String, String> header : parameters.headers.entrySet())
					sb.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
				sb.append(CRLF);
				write(out, sb.toString());
				onSendingBody(event);
				write(out, CRLF);
				break;
			}
		}
		write(out, "--" + boundary + "--" + CRLF);
		return null;
	}

	private static void write(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(UTF8));
	}
}
