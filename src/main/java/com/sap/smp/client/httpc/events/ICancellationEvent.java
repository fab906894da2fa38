package com.sap.smp.client.httpc.events;

/**
 * Tells a flow listener that a conversation was cancelled.
 */
public interface ICancellationEvent
{
}
