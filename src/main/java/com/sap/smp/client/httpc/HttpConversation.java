/*
 * Runs one HTTP request on HttpURLConnection as a background task and reports its outcome to
 * listeners. start hands exchange to the manager's executor; each pass copies the headers into a
 * SendEvent, runs the manager's request filters and the request listener, opens a new connection,
 * sends, wraps the answer in a ReceiveEvent and runs the response filters, which may send control
 * back for a fresh pass. The flow listener hears at most one cancellation or error call, then
 * onCompletion. cancel sets a volatile flag and disconnects the current connection from another
 * thread. The ConversationContext outlives restarts, while headers and connection are rebuilt each
 * pass.
 */
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * A conversation on {@link HttpURLConnection}: request filters, request listener, the exchange,
 * response filters (which may restart it), response listener, then the flow listener's completion.
 */
class HttpConversation implements IHttpConversation
{
	/**
	 * How often response filters may restart one conversation.
	 */
	static final int MAX_RESTARTS = 5;

	/**
	 * One empty event passed with every cancellation callback; it carries no data, so listeners
	 * learn the cause from which callback fires.
	 */
	private static final ICancellationEvent CANCELLATION = new ICancellationEvent()
	{
	};

	private final HttpConversationManager manager;
	private final URL url;
	/**
	 * Headers from addHeader, in insertion order; each pass works on a copy, so headers that
	 * filters add do not pile up across restarts.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Shared by the send and receive events of every pass, so filters can keep state across
	 * restarts.
	 */
	private final ConversationContext context = new ConversationContext();
	private HttpMethod method = HttpMethod.GET;
	/**
	 * -1 means no length was set; send then leaves the body to be buffered instead of using
	 * fixed-length streaming.
	 */
	private long contentLength = -1;
	private IConversationFlowListener flowListener = new EmptyFlowListener();
	private IRequestListener requestListener;
	private IResponseListener responseListener;
	/**
	 * Package-private so CompositeTextBasedResponseDetector.appendDetector can chain detectors
	 * onto it; ReceiveEvent.getReader consults it.
	 */
	ITextBasedResponseDetector detector;
	/**
	 * Volatile because cancel runs on the caller's thread while exchange runs on an executor
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The connection of the current pass, kept so cancel can disconnect it; it is not cleared when
	 * a pass ends.
	 */
	private volatile HttpURLConnection connection;

	HttpConversation(HttpConversationManager manager, URL url)
	{
		this.manager = manager;
		this.url = url;
	}

	@Override
	public IHttpConversation setMethod(HttpMethod method)
	{
		this.method = method;
		return this;
	}

	@Override
	public IHttpConversation addHeader(String name, String value)
	{
		headers.put(name, value);
		return this;
	}

	@Override
	public IHttpConversation setContentLength(long length)
	{
		this.contentLength = length;
		return this;
	}

	@Override
	public IHttpConversation setFlowListener(IConversationFlowListener listener)
	{
		// Null becomes an empty listener, so the callbacks in exchange and start need no null
		// checks.
		this.flowListener = listener == null ? new EmptyFlowListener() : listener;
		return this;
	}

	@Override
	public IHttpConversation setRequestListener(IRequestListener listener)
	{
		this.requestListener = listener;
		return this;
	}

	@Override
	public IHttpConversation setResponseListener(IResponseListener listener)
	{
		this.responseListener = listener;
		return this;
	}

	@Override
	public void start()
	{
		manager.executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					exchange();
				} finally
				{
					// In finally so it runs after every path out of exchange, including an
					// uncaught Error.
					flowListener.onCompletion();
				}
			}
		});
	}

	@Override
	public void cancel()
	{
		// The flag is set before disconnecting, so an IOException the disconnect causes in
		// exchange is reported by failed as a cancellation.
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	/**
	 * Runs the request until it is answered, cancelled or fails; tells the flow listener all but the completion.
	 */
	private void exchange()
	{
		// Counts restart signals: with MAX_RESTARTS 5 the sixth signal ends the conversation with
		// onMaximumRestartsReached, so at most six requests go out.
		int restarts = 0;
		while (true)
		{
			// Checked at the top of each pass, so a cancel arriving during a restart stops before
			// a new connection opens.
			if (cancelled)
			{
				flowListener.onExternalCancellation(CANCELLATION);
				return;
			}
			try
			{
				// A fresh copy each pass, so header changes made by filters or the request
				// listener in one pass do not carry into the next.
				SendEvent send = new SendEvent(new LinkedHashMap<String, String>(headers));
				// A non-null result means some filter stopped the request; null means every filter
				// passed the event on, or there were none.
				if (new RequestChain(send).filter() != null)
				{
					flowListener.onCancellationByRequestFilter(CANCELLATION);
					return;
				}
				if (requestListener != null && requestListener.onRequestHeaderSending(send) != null)
				{
					flowListener.onCancellationByRequestListener(CANCELLATION);
					return;
				}
				// A new connection per pass, since an HttpURLConnection is not reused once its
				// response has been read.
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				// Published before sending so cancel can break a blocking connect or read.
				connection = c;
				try
				{
					send(c, send);
					// Reading the status code blocks until the server answers.
					ReceiveEvent received = new ReceiveEvent(send, c);
					// A cancel that came during the exchange drops the response unheard, even if
					// it arrived intact.
					if (cancelled)
					{
						flowListener.onExternalCancellation(CANCELLATION);
						return;
					}
					Object signal = new ResponseChain(received).filter();
					// RESTART_SIGNAL is compared by identity; on continue the finally below still
					// disconnects this pass's connection.
					if (signal == IResponseFilter.RESTART_SIGNAL)
					{
						if (++restarts > MAX_RESTARTS)
						{
							flowListener.onMaximumRestartsReached(CANCELLATION);
							return;
						}
						continue;
					}
					if (signal != null)
					{
						flowListener.onCancellationByResponseFilter(CANCELLATION);
						return;
					}
					// The listener must read the body now: the finally disconnects as soon as it
					// returns.
					if (responseListener != null)
						responseListener.onResponseReceived(received);
					return;
				} finally
				{
					c.disconnect();
				}
			} catch (IOException e)
			{
				// Covers IOExceptions thrown by filters and listeners as well as by the
				// connection.
				failed(e);
				return;
			} catch (RuntimeException e)
			{
				// Runtime failures from filters or listeners are wrapped, so the flow listener
				// gets a single error type.
				failed(new IOException(e));
				return;
			}
		}
	}

	private void failed(IOException e)
	{
		// After cancel the disconnect usually makes the blocked call throw, so an error seen with
		// the flag set is reported as the cancellation.
		if (cancelled)
			flowListener.onExternalCancellation(CANCELLATION);
		else
			flowListener.onCommunicationError(e);
	}

	/**
	 * Connects and sends the request; a GET never gets a body. The body is buffered, so the JDK sends its
	 * length, unless the conversation was given one.
	 */
	private void send(HttpURLConnection c, SendEvent send) throws IOException
	{
		// Client certificates are applied per connection through a fresh TLS context; with none
		// added the default socket factory stays.
		if (c instanceof HttpsURLConnection && !manager.keyManagers.isEmpty())
		{
			try
			{
				SSLContext ssl = SSLContext.getInstance("TLS");
				// Null trust managers and random source make SSLContext use its defaults, so only
				// the client-key side is customised.
				ssl.init(manager.keyManagers.toArray(new KeyManager[0]), null, null);
				((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
			} catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		// HttpURLConnection.setRequestMethod throws ProtocolException for methods it does not
		// know, so PATCH and MERGE go through POST.
		if (method == HttpMethod.PATCH || method == HttpMethod.MERGE)
		{
			c.setRequestMethod("POST");
			c.setRequestProperty("X-HTTP-Method", method.name());
		} else
		{
			c.setRequestMethod(method.name());
		}
		// Empty by default: a GET, or any method without a request listener, gets no body bytes.
		byte[] body = new byte[0];
		if (method != HttpMethod.GET && requestListener != null)
		{
			// The listener writes into an in-memory buffer and sees the pass's header map, so
			// headers it adds still go out below.
			TransmitEvent transmit = new TransmitEvent(send.headers);
			requestListener.onRequestBodySending(transmit);
			// Flushing the lazily made UTF-8 writer moves its encoded characters into the buffer;
			// without it, text written through getWriter could be missing from the body.
			if (transmit.writer != null)
				transmit.writer.flush();
			body = transmit.buffer.toByteArray();
		}
		// Set after the body listener ran, so its header changes are included.
		for (Map.Entry<String, String> header : send.headers.entrySet())
			c.setRequestProperty(header.getKey(), header.getValue());
		// A method that carries a body sends one, if empty, so that it has a Content-Length.
		if (body.length > 0 || (method != HttpMethod.GET && method != HttpMethod.DELETE))
		{
			// For example, a DELETE with no listener opens no output, while a PUT with no listener
			// writes zero bytes and so sends Content-Length: 0.
			c.setDoOutput(true);
			// With a fixed length, the written body must have exactly that many bytes, or the
			// stream throws on write or close.
			if (contentLength >= 0)
				c.setFixedLengthStreamingMode(contentLength);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
	}

	/**
	 * The media type of a Content-Type value, lower case, without parameters; "" for null.
	 */
	static String mediaType(String contentType)
	{
		if (contentType == null)
			return "";
		// For example, "Text/HTML; charset=UTF-8" becomes "text/html".
		int semi = contentType.indexOf(';');
		return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Holds one named map per caller; getStateMap returns null for a missing name unless create is
	 * set, in which case it adds an empty map.
	 */
	private static final class ConversationContext implements IContext
	{
		private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<String, Map<String, Object>>();

		@Override
		public Map<String, Object> getStateMap(String name, boolean create)
		{
			Map<String, Object> map = maps.get(name);
			if (map == null && create)
			{
				map = new ConcurrentHashMap<String, Object>();
				maps.put(name, map);
			}
			return map;
		}
	}

	/**
	 * An inner class so it reads the conversation's URL and context; headers is the per-pass copy
	 * that filters may change.
	 */
	private final class SendEvent implements ISendEvent
	{
		final Map<String, String> headers;

		SendEvent(Map<String, String> headers)
		{
			this.headers = headers;
		}

		@Override
		public URL getRequestURL()
		{
			return url;
		}

		@Override
		public Map<String, String> getRequestHeaders()
		{
			return headers;
		}

		@Override
		public IContext getConversationContext()
		{
			return context;
		}
	}

	/**
	 * Collects the request body in memory; getStream and getWriter write to the same buffer.
	 */
	private static final class TransmitEvent implements ITransmitEvent
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final Map<String, String> headers;
		Writer writer;

		TransmitEvent(Map<String, String> headers)
		{
			this.headers = headers;
		}

		@Override
		public OutputStream getStream()
		{
			return buffer;
		}

		@Override
		public Writer getWriter()
		{
			// Created lazily, so send can tell from a null writer that nothing needs flushing.
			if (writer == null)
				writer = new OutputStreamWriter(buffer, Charset.forName("UTF-8"));
			return writer;
		}

		@Override
		public Map<String, String> getRequestHeaders()
		{
			return headers;
		}
	}

	private final class ReceiveEvent implements IReceiveEvent
	{
		private final SendEvent send;
		private final int status;
		/**
		 * Case-insensitive keys, so a lookup of "content-type" finds a header sent as
		 * "Content-Type".
		 */
		private final Map<String, List<String>> responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		private final String contentType;
		private final InputStream stream;
		private final URL responseUrl;
		private InputStreamReader reader;

		ReceiveEvent(SendEvent send, HttpURLConnection c) throws IOException
		{
			this.send = send;
			this.status = c.getResponseCode();
			// Field by field, as sent: the JDK's getHeaderFields() lists a repeated header's values in reverse.
			for (int i = 0; c.getHeaderField(i) != null; i++)
			{
				// Index 0 is usually the status line with a null key; it is skipped, and the loop
				// ends only when getHeaderField returns null.
				String name = c.getHeaderFieldKey(i);
				if (name != null && !responseHeaders.containsKey(name))
					responseHeaders.put(name, new ArrayList<String>());
				if (name != null)
					responseHeaders.get(name).add(c.getHeaderField(i));
			}
			this.contentType = c.getContentType();
			// Status 400 and above read the error stream, since getInputStream throws for those; a
			// missing stream becomes empty so getStream never returns null.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			this.stream = in == null ? new ByteArrayInputStream(new byte[0]) : in;
			// Read after the response, so it is the URL the connection ended at after any
			// redirects it followed.
			this.responseUrl = c.getURL();
		}

		@Override
		public int getResponseStatusCode()
		{
			return status;
		}

		@Override
		public Map<String, List<String>> getResponseHeaders()
		{
			return responseHeaders;
		}

		@Override
		public String getContentType()
		{
			return contentType;
		}

		/**
		 * A reader when a detector, or the default rule (text/*, XML or JSON types), takes the body as text.
		 */
		@Override
		public synchronized InputStreamReader getReader()
		{
			if (reader == null)
			{
				// A null result is not cached, so later calls decide again; for example
				// "application/atom+xml" contains "xml" and is read as text.
				String type = mediaType(contentType);
				boolean text = type.startsWith("text/") || type.contains("xml") || type.contains("json")
						|| (detector != null && detector.isTextBased(this));
				if (text)
					reader = new InputStreamReader(stream, charset());
			}
			return reader;
		}

		private Charset charset()
		{
			if (contentType != null)
			{
				// For example 'text/xml; charset="ISO-8859-1"' yields ISO-8859-1; an unknown name
				// makes Charset.forName throw.
				for (String param : contentType.split(";"))
				{
					String p = param.trim();
					if (p.toLowerCase(Locale.ENGLISH).startsWith("charset="))
						return Charset.forName(p.substring(8).replace("\"", "").trim());
				}
			}
			// UTF-8 when no charset parameter is given.
			return Charset.forName("UTF-8");
		}

		@Override
		public InputStream getStream()
		{
			return stream;
		}

		@Override
		public ISendEvent getSendEvent()
		{
			return send;
		}

		@Override
		public URL getResponseURL()
		{
			return responseUrl;
		}

		@Override
		public IContext getConversationContext()
		{
			return context;
		}
	}

	private final class RequestChain implements IRequestFilterChain
	{
		/**
		 * The list is a CopyOnWriteArrayList, so this iterator walks a snapshot and filters added
		 * mid-pass run only from the next pass.
		 */
		private final Iterator<IRequestFilter> filters = manager.getRequestFilters().iterator();
		private final ISendEvent event;

		RequestChain(ISendEvent event)
		{
			this.event = event;
		}

		@Override
		public Object filter()
		{
			// Each call advances the shared iterator, so a filter passes the event on by calling
			// filter() again; one that does not call it ends the chain with its own result.
			return filters.hasNext() ? filters.next().filter(event, this) : null;
		}
	}

	private final class ResponseChain implements IResponseFilterChain
	{
		private final Iterator<IResponseFilter> filters = manager.getResponseFilters().iterator();
		private final IReceiveEvent event;

		ResponseChain(IReceiveEvent event)
		{
			this.event = event;
		}

		@Override
		public Object filter() throws IOException
		{
			// Works like the request chain; a filter may also return
			// IResponseFilter.RESTART_SIGNAL, which exchange handles.
			return filters.hasNext() ? filters.next().filter(event, this) : null;
		}
	}
}
