/*
 * Runs the authorization code grant. A web strategy chosen for the authorization URL shows the
 * login step, and its callback trades the returned code for tokens through getTokensFromResponse.
 * The returned TokenWrapperFuture is completed from that callback, on whatever thread the strategy
 * calls back on. If the authorization endpoint is not http or https, nothing starts and the future
 * is returned untouched.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.webstrategies.OAuth2AuthorizationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.OAuth2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.concurrent.Future;

public class OAuth2AuthorizationCodeFlowExecutor extends BaseOAuth2FlowExecutor {

    private Context context;
    private final ClientLogger logger;

    public OAuth2AuthorizationCodeFlowExecutor(Context context,OAuth2Config config) {
        super(config,context);
        this.context = context;
        logger = Supportability.getInstance().getClientLogger(context, "com.sap.smp.authflows");
    }

    @Override
    public Future<OAuth2TokenWrapper> executeFlow() {
        // Assumes the config is an OAuth2AuthCodeGrantConfig; any other config throws
        // ClassCastException here.
        OAuth2AuthCodeGrantConfig startConfig = (OAuth2AuthCodeGrantConfig) config;
        String authEndpointScheme = startConfig.authorizationEndpoint.getScheme().toLowerCase();
        final TokenWrapperFuture tokens = new TokenWrapperFuture();
        if ("http".equalsIgnoreCase(authEndpointScheme) || "https".equalsIgnoreCase(authEndpointScheme)) {
            // The strategy is resolved from the request URL built without a state parameter.
            final OAuth2WebStrategy webStrategy = WebStrategies.inst.resolve(startConfig.authorizationRequestUrl(null).toString());
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                logger.logDebug("Invoke web strategy to open authorization endpoint. Web strategy:" + webStrategy.getClass() + " endpoint: " + startConfig.authorizationEndpoint );
            webStrategy.startOAuth2Authorization(context,startConfig, new OAuth2AuthorizationCompleteCallback() {
                @Override
                public void onComplete(String authorizationCode) {
                    // A null code means the browser step produced none, so the future is cancelled
                    // instead of given a result.
                    if (authorizationCode != null) {
                        // Runs the token request synchronously inside the callback before
                        // completing the future.
                        OAuth2TokenWrapper wrappedTokens = exchangeAuthorizationCode(authorizationCode);
                        tokens.setResult(wrappedTokens);
                    } else {
                        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                            logger.logDebug("The authorization code could not have been acquired. Web strategy: "+webStrategy.getClass());
                        tokens.cancel(false);
                    }
                }
            });
        }
        return tokens;
    }

    private OAuth2TokenWrapper exchangeAuthorizationCode(String authorizationCode) {
        OAuth2AuthCodeGrantConfig startConfig = (OAuth2AuthCodeGrantConfig) config;
        // Encoded once and reused in both body variants.
        String redirectUri = formEncode(startConfig.redirectUri.toString());
        String tokenRequestParametersFormat = "grant_type=%s&code=%s&client_id=%s&redirect_uri=%s";
        String requestForAccessToken;
        // E.g. code ab/c and client id cli give
        // grant_type=authorization_code&code=ab%2Fc&client_id=cli followed by the encoded
        // redirect_uri.
        if (startConfig.scope == null)
            requestForAccessToken = String.format(tokenRequestParametersFormat, "authorization_code", formEncode(authorizationCode), formEncode(startConfig.clientId), redirectUri);
        else {
            // Any non-null scope is appended, so an empty scope still sends scope= with an empty
            // value.
            requestForAccessToken = String.format(tokenRequestParametersFormat + "&scope=%s", "authorization_code", formEncode(authorizationCode), formEncode(startConfig.clientId), redirectUri, formEncode(startConfig.scope));
        }

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
            logger.logDebug("Sending access token request. Endpoint: " + startConfig.authorizationEndpoint);

        // Posts to the token endpoint of the same config; null comes back when no token was
        // parsed.
        return this.getTokensFromResponse(startConfig, requestForAccessToken);
    }
}
