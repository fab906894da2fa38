package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ICancellationEvent;

import java.io.IOException;

/**
 * Hears how a conversation ends. {@link #onCompletion()} comes once, last, after any of the others.
 */
public interface IConversationFlowListener
{
	void onCancellationByRequestFilter(ICancellationEvent event);

	void onCancellationByRequestListener(ICancellationEvent event);

	void onCancellationByResponseFilter(ICancellationEvent event);

	void onExternalCancellation(ICancellationEvent event);

	void onMaximumRestartsReached(ICancellationEvent event);

	void onCommunicationError(IOException e);

	void onCompletion();
}
