package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Takes a response as text when its media type is one of the given XML types.
 */
public class XmlContentResponseDetector implements ITextBasedResponseDetector
{
	private final String[] contentTypes;

	public XmlContentResponseDetector(String... contentTypes)
	{
		this.contentTypes = contentTypes;
	}

	@Override
	public boolean isTextBased(IReceiveEvent event)
	{
		String mediaType = HttpConversation.mediaType(event.getContentType());
		for (String type : contentTypes)
		{
			if (type.equalsIgnoreCase(mediaType))
				return true;
		}
		return false;
	}
}
