package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Tells whether a response is text, so that {@link IReceiveEvent#getReader()} gives a reader for it.
 */
public interface ITextBasedResponseDetector
{
	boolean isTextBased(IReceiveEvent event);
}
