package com.sap.smp.client.httpc.authflows.webstrategies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AuthActivity;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AuthCodeGrantConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The OAuth2 strategy used when no registered resolver answers: opens the authorization request
 * in {@link OAuth2AuthActivity}, which calls {@link #completeOAuth2Authorization(int, String)} at the end.
 */
public enum DefaultOAuth2WebStrategy implements OAuth2WebStrategy
{
	inst;

	private final Map<Integer, OAuth2AuthorizationCompleteCallback> pending = new HashMap<Integer, OAuth2AuthorizationCompleteCallback>();
	private int started;

	@Override
	public synchronized void startOAuth2Authorization(Context context, OAuth2AuthCodeGrantConfig config, OAuth2AuthorizationCompleteCallback callback)
	{
		pending.put(++started, callback);
		Intent intent = new Intent(context, OAuth2AuthActivity.class);
		intent.putExtra(context.getPackageName() + ".AuthorizationId", started);
		intent.putExtra(context.getPackageName() + ".RedirectUri", config.redirectUri.toString());
		intent.putExtra(context.getPackageName() + ".AuthorizationRequestUrl", config.authorizationRequestUrl(null).toString());
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Hands the authorization code, or null when there is none, to the callback of the authorization
	 * that the login Activity was started for.
	 */
	public void completeOAuth2Authorization(int authorizationId, String authorizationCode)
	{
		OAuth2AuthorizationCompleteCallback callback;
		synchronized (this)
		{
			callback = pending.remove(authorizationId);
		}
		if (callback != null)
			callback.onComplete(authorizationCode);
	}
}
