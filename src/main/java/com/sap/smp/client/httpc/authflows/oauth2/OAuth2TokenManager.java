package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

import com.sap.smp.client.supportability.ClientLogger;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Utility class for view or delete tokens.
 *
 */
public final class OAuth2TokenManager {

	/**
	 * Keys are composed the same way as in the response filter, so this manager reads and deletes
	 * exactly the tokens the filter stores.
	 */
	private final OAuth2TokenStorage tokenStorage;
	private final List<OAuth2ServerSupport> serverSupports;
	private final ClientLogger logger;

	/**
	 * Constructor for a token manager
	 * 
	 * @param tokenStorage a storage for OAuth2 tokens. It may be for instance memory-only or persistent storage.
	 * @param serverSupports the list of OAuth2 authorization server supports that the client code wants the token manager to work with
	 * @param logger an AFC logger
	 */
	public OAuth2TokenManager(OAuth2TokenStorage tokenStorage, List<OAuth2ServerSupport> serverSupports, ClientLogger logger){
		this.tokenStorage = tokenStorage;
		this.serverSupports = serverSupports;
		this.logger = logger;
	}

	/**
	 * Clears the tokens associated with the given URL
	 * @param url the URL for which the tokens are supposed to be cleared
	 * @return a future that evaluates to true, if the operation has succeeded. If no server support handles the URL, returns a true-evaluating future as well.
	 */
	public Future<Boolean> deleteTokensForUrl(Uri url){
		final Future<Boolean> result;
		// The URL is matched against the same supports list; if the list differs from the
		// filter's, the key may differ.
		final OAuth2ServerSupport winningSupport = OAuth2UserExitHelper.serverSupportForUrl(this.serverSupports, url, this.logger);
		String tokenStorageKey = null;
		if(winningSupport == null) { // no plausible support at hand. Won't fail in any case
			result = new CompletedFuture<Boolean>(true);
		} else {
			tokenStorageKey = OAuth2UserExitHelper.composeTokenStorageKeyForUrl(url, winningSupport);
			// Deleting is done by saving null under the key.
			result = this.tokenStorage.saveTokens(tokenStorageKey, null);
		}
		return result;
	}

	/**
	 * Clears all the tokens in the token storage associated with this token manager.
	 * 
	 * @return  a future that evaluates to true, if the operation has succeeded.
	 */
	public Future<Boolean> removeAllTokens() {
		return this.tokenStorage.removeAllTokens();
	}

	/**
	 * A getter method for the tokens.
	 * 
	 * @param url the request URL for which the tokens are to be fetched (performing the transformation needed for the storage).
	 * @return a future encapsulating the wrapper over the access and refresh token
	 */
	public Future<OAuth2TokenWrapper> tokensForUrl(Uri url) {
		final Future<OAuth2TokenWrapper> result;

		// With no matching support, the result is a future already completed with null rather than
		// a storage lookup.
		OAuth2ServerSupport winningSupport = OAuth2UserExitHelper.serverSupportForUrl(this.serverSupports, url, this.logger);
		String tokenStorageKey = null;
		if(winningSupport == null) //no plausible support at hand
			result = new CompletedFuture<OAuth2TokenWrapper>(null);
		else {
			tokenStorageKey = OAuth2UserExitHelper.composeTokenStorageKeyForUrl(url, winningSupport);
			result = this.tokenStorage.tokensForKey(tokenStorageKey);
		}		
		return result;
	}
}
