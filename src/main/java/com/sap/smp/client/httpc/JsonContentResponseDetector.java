package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Takes a response as text when its media type is JSON (<code>application/json</code> or <code>+json</code>).
 */
public class JsonContentResponseDetector implements ITextBasedResponseDetector
{
	@Override
	public boolean isTextBased(IReceiveEvent event)
	{
		String mediaType = HttpConversation.mediaType(event.getContentType());
		return "application/json".equals(mediaType) || mediaType.endsWith("+json");
	}
}
