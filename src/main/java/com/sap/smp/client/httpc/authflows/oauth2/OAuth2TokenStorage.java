package com.sap.smp.client.httpc.authflows.oauth2;

import java.util.concurrent.Future;

/**
 * Keeps OAuth2 tokens under storage keys.
 */
public interface OAuth2TokenStorage {

    /**
     * @return a future of the tokens under the key, or of null when there are none.
     */
    Future<OAuth2TokenWrapper> tokensForKey(String tokenStorageKey);

    /**
     * Saves the tokens under the key; null removes them.
     * @return a future that evaluates to true when the save succeeded.
     */
    Future<Boolean> saveTokens(String tokenStorageKey, OAuth2TokenWrapper oAuth2Tokens);

    Future<Boolean> removeAllTokens();
}
