package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Supplies credentials for Basic authentication. Each method answers a {@link UsernamePasswordToken},
 * or null for none.
 */
public interface UsernamePasswordProvider
{
	/**
	 * Asked before a request is sent, when the conversation has no credentials yet.
	 */
	Object onCredentialsNeededUpfront(ISendEvent event);

	/**
	 * Asked when the server answers with a Basic challenge.
	 */
	Object onCredentialsNeededForChallenge(IReceiveEvent event);
}
