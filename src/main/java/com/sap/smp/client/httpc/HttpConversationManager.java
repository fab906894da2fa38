package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IResponseFilter;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.X509KeyManager;

/**
 * Creates HTTP conversations that share an executor, client certificates and filters.
 */
public class HttpConversationManager
{
	/**
	 * Conversations run here unless {@link #setExecutor(Executor)} says otherwise. Several run at once,
	 * so callers that wait for one conversation inside another do not block each other.
	 */
	private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "httpc-conversation");
			t.setDaemon(true);
			return t;
		}
	});

	final Context context;
	volatile Executor executor = DEFAULT_EXECUTOR;
	final List<X509KeyManager> keyManagers = new CopyOnWriteArrayList<X509KeyManager>();
	private final List<IRequestFilter> requestFilters = new CopyOnWriteArrayList<IRequestFilter>();
	private final List<IResponseFilter> responseFilters = new CopyOnWriteArrayList<IResponseFilter>();

	public HttpConversationManager(Context context)
	{
		this.context = context;
	}

	/**
	 * @param url the URL to talk to.
	 * @return a new conversation, GET unless its method is set.
	 */
	public IHttpConversation create(URL url)
	{
		return new HttpConversation(this, url);
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * Adds a client certificate for HTTPS conversations.
	 */
	public void addKeyManager(X509KeyManager keyManager)
	{
		keyManagers.add(keyManager);
	}

	/**
	 * @return the request filters, run in list order before each request is sent.
	 */
	public List<IRequestFilter> getRequestFilters()
	{
		return requestFilters;
	}

	/**
	 * @return the response filters, run in list order before the response listener.
	 */
	public List<IResponseFilter> getResponseFilters()
	{
		return responseFilters;
	}
}
