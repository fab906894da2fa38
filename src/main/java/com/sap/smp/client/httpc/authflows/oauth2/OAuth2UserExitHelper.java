/*
 * Static helpers shared by the response filter and the token manager: find the server support that
 * claims a URL, build the storage key for its tokens, and wait on the futures that supports and
 * storage return. Each helper blocks with get() and turns an interrupt or execution failure into
 * null, with optional debug logging, so callers read null as no support, no tokens or no config.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class OAuth2UserExitHelper {

	private OAuth2UserExitHelper(){}
	
	/**
	 * Scans the whole list without stopping at a match, so the last support whose check returns
	 * true wins. An empty list yields null.
	 */
	static OAuth2ServerSupport serverSupportForUrl(List<OAuth2ServerSupport> serverSupports, Uri url, ClientLogger logger) {
		OAuth2ServerSupport winningServerSupport = null;
		for (OAuth2ServerSupport serverSupport:serverSupports) {
			try {
				if(serverSupport.isSupportedEndpoint(url).get()){
					winningServerSupport = serverSupport;
				}
			} catch (InterruptedException e) {
				// A failure drops any earlier match and ends the scan, so one failing support
				// makes the whole lookup null.
				winningServerSupport = null;
				if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
					logger.logDebug(e.getMessage());
				break;
			} catch (ExecutionException e) {
				winningServerSupport = null;
				if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
					logger.logDebug(e.getMessage());
				break;
			}
		}
		return winningServerSupport;
	}
	
	static OAuth2TokenWrapper readTokenForUrl(Uri requestUrl, OAuth2ServerSupport serverSupport, OAuth2TokenStorage tokenStorage, ClientLogger logger) {
		OAuth2TokenWrapper result = null;
		String tokenStorageKey = composeTokenStorageKeyForUrl(requestUrl, serverSupport);
		if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
			logger.logDebug("Attempting to read OAuth2 tokens from the storage."
							+ "Storage:"+ tokenStorage+ "URL:"+requestUrl
							+ "support object:"+serverSupport);
		try {
			// Null when nothing is stored under the key or the read fails.
			result = tokenStorage.tokensForKey(tokenStorageKey).get();
		} catch (InterruptedException e) {
			if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
				logger.logDebug(e.getMessage());
		} catch (ExecutionException e) {
			if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
				logger.logDebug(e.getMessage());
		}
		return result;
	}
	
	static String composeTokenStorageKeyForUrl(Uri requestUrl, OAuth2ServerSupport serverSupport) {
		Uri transformedUrl = serverSupport.transformRequestUrlToStorageUrl(requestUrl);
		if(transformedUrl == null)
			throw new IllegalStateException(String.format("The '%s' support object transformed the '%s' URL to null in its '%s' method. This is a direct violation of the user exit contracts. Make sure the OAuth2 server support implementation adheres to the documented requirements.", serverSupport, requestUrl, "transformRequestURLToStorageURL"));
		// The class-name prefix keeps two supports that map a URL to the same storage URL from
		// sharing tokens, giving keys like
		// "com.sap.smp.client.httpc.authflows.oauth2.SAPOAuth2ServerSupport|" followed by the
		// storage URL.
		return serverSupport.getClass().getName()+"|"+ transformedUrl;
	}

	static OAuth2Config acquireConfig(OAuth2ServerSupport winningServerSupport, IReceiveEvent event, ClientLogger logger) {
		OAuth2Config config = null;
		Future<OAuth2Config> configFuture = winningServerSupport.configForChallenge(event);
		try{
			// Stays null on failure, and the flow starters pass it on without a check.
			config = configFuture.get();
		} catch (InterruptedException e) {
			if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
				logger.logDebug(e.getMessage());
		} catch (ExecutionException e) {
			if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
				logger.logDebug(e.getMessage());
		}
		return config;
	}
}
