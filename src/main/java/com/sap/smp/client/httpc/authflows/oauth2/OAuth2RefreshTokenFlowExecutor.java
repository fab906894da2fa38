/*
 * Exchanges a refresh token for new tokens by posting a refresh_token grant to the token endpoint.
 * The request runs synchronously inside executeFlow, so the returned future already holds its
 * result, which is null when the exchange failed.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.concurrent.Future;

public class OAuth2RefreshTokenFlowExecutor extends BaseOAuth2FlowExecutor {

    private String refreshToken;
    private final ClientLogger logger;

    public OAuth2RefreshTokenFlowExecutor(String refreshToken, OAuth2Config config,Context context) {
        super(config,context);
        this.refreshToken = refreshToken;
        logger = Supportability.getInstance().getClientLogger(context, "com.sap.smp.authflows");
    }

    public Future<OAuth2TokenWrapper> executeFlow() {
        String requestForAccessToken;
        OAuth2Config startConfig = this.config;
        final String requestBodyFormat = "grant_type=refresh_token&refresh_token=%s&client_id=%s";
        // A null or empty scope omits the parameter; e.g. refresh token r+1 and client cli give
        // grant_type=refresh_token&refresh_token=r%2B1&client_id=cli.
        if (startConfig.scope == null || startConfig.scope.isEmpty())
            requestForAccessToken = String.format(requestBodyFormat, formEncode(refreshToken), formEncode(startConfig.clientId));
        else {
            requestForAccessToken = String.format(requestBodyFormat + "&scope=%s", formEncode(refreshToken), formEncode(startConfig.clientId), formEncode(startConfig.scope));
        }

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
            logger.logDebug("Sending refresh token for access token. Endpoint:" + startConfig.tokenEndpoint);
        final TokenWrapperFuture tokens = new TokenWrapperFuture();
        // Blocks until the token response has been handled.
        OAuth2TokenWrapper wrappedTokens = this.getTokensFromResponse(startConfig, requestForAccessToken);
        tokens.setResult(wrappedTokens);
        if (tokens.isCancelled())
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                logger.logDebug("Sending refresh token for access token.");
        return tokens;
    }
}
