package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Takes a response as text when any of its detectors does.
 */
public class CompositeTextBasedResponseDetector implements ITextBasedResponseDetector
{
	private final ITextBasedResponseDetector[] detectors;

	public CompositeTextBasedResponseDetector(ITextBasedResponseDetector... detectors)
	{
		this.detectors = detectors;
	}

	@Override
	public boolean isTextBased(IReceiveEvent event)
	{
		for (ITextBasedResponseDetector detector : detectors)
		{
			if (detector.isTextBased(event))
				return true;
		}
		return false;
	}

	/**
	 * Adds the detector to those the conversation already has.
	 */
	public static void appendDetector(IHttpConversation conversation, ITextBasedResponseDetector detector)
	{
		HttpConversation conv = (HttpConversation) conversation;
		conv.detector = conv.detector == null ? detector : new CompositeTextBasedResponseDetector(conv.detector, detector);
	}
}
