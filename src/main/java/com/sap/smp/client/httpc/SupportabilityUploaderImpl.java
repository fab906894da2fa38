package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Sends client logs to the server through a conversation that the caller has created (and so
 * configured for authentication).
 */
public class SupportabilityUploaderImpl implements com.sap.smp.client.supportability.SupportabilityUploader
{
	private final IHttpConversation conversation;
	private final Context context;

	public SupportabilityUploaderImpl(IHttpConversation conversation, Context context)
	{
		this.conversation = conversation;
		this.context = context;
	}

	/**
	 * POSTs the data and waits for the answer. Must not run on the conversation executor's only thread.
	 * @return the response status code.
	 * @throws IOException when the conversation fails or is cancelled.
	 */
	public int sendData(final byte[] data, final String contentType) throws IOException
	{
		final int[] status = new int[] { -1 };
		final IOException[] error = new IOException[1];
		final CountDownLatch done = new CountDownLatch(1);
		conversation.setMethod(HttpMethod.POST).setRequestListener(new IRequestListener()
		{
			@Override
			public Object onRequestHeaderSending(ISendEvent event)
			{
				event.getRequestHeaders().put("Content-Type", contentType);
				return null;
			}

			@Override
			public Object onRequestBodySending(ITransmitEvent event) throws IOException
			{
				event.getStream().write(data);
				return null;
			}
		}).setResponseListener(new IResponseListener()
		{
			@Override
			public void onResponseReceived(IReceiveEvent event) throws IOException
			{
				status[0] = event.getResponseStatusCode();
			}
		}).setFlowListener(new EmptyFlowListener()
		{
			@Override
			public void onCommunicationError(IOException e)
			{
				error[0] = e;
			}

			@Override
			public void onCompletion()
			{
				done.countDown();
			}
		});
		conversation.start();
		try
		{
			done.await();
		} catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		if (error[0] != null)
			throw error[0];
		if (status[0] < 0)
			throw new IOException("Log upload was cancelled");
		return status[0];
	}
}
