package com.sap.smp.client.httpc.authflows.webstrategies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The SAML2 strategy used when no registered resolver answers: opens the finish endpoint in
 * {@link SAML2AuthActivity}, which calls {@link #completeSAML2Authentication(boolean)} at the end.
 */
public enum DefaultSAML2WebStrategy implements SAML2WebStrategy
{
	inst;

	private SAML2AuthenticationCompleteCallback pending;

	@Override
	public synchronized void startSAML2Authentication(Context context, String finishEndpointUrl, SAML2AuthenticationCompleteCallback callback)
	{
		pending = callback;
		Intent intent = new Intent(context, SAML2AuthActivity.class);
		intent.putExtra(SAML2AuthActivity.EXTRA_FINISH_ENDPOINT, finishEndpointUrl);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Hands the outcome to the callback of the authentication that was started last.
	 */
	public void completeSAML2Authentication(boolean success)
	{
		SAML2AuthenticationCompleteCallback callback;
		synchronized (this)
		{
			callback = pending;
			pending = null;
		}
		if (callback != null)
			callback.onComplete(success);
	}
}
