/*
 * Adds a Bearer Authorization header to outgoing requests. When a conversation has no saved state,
 * it finds the server support matching the request URL, reads stored tokens for it and records
 * them in an OAuth2FlowState in the conversation context. Later sends in the same conversation
 * reuse that state and send whichever tokens it holds. Requests with no matching server support or
 * no stored tokens pass through without the header.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.content.Context;
import android.net.Uri;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.List;

public class OAuth2RequestFilter implements IRequestFilter {

    /**
     * Searched by serverSupportForUrl for each request that has no saved state.
     */
    final List<OAuth2ServerSupport> serverSupports;
    OAuth2TokenStorage tokenStorage;
    private final ClientLogger logger;

    public OAuth2RequestFilter(List<OAuth2ServerSupport> serverSupports, Context appContext, OAuth2TokenStorage tokenStorage) {
        this.serverSupports = serverSupports;
        this.tokenStorage = tokenStorage;
        this.logger = Supportability.getInstance().getClientLogger(appContext, "com.sap.smp.authflows");
    }


    @Override
    public Object getDescriptor() {
        return null;
    }

    @Override
    public Object filter(ISendEvent event, IRequestFilterChain chain) {
        OAuth2FlowState state = OAuth2FlowState.stateFromContext(event.getConversationContext());
        // Saved state takes precedence over the storage, so tokens recorded for this conversation
        // are sent again without a lookup, and its areTokensNew flag is passed on for logging.
        if (state != null) {
            addAccessToken(state.usedTokens.accessToken, state.areTokensNew, event);
        } else {
            Uri uri = Uri.parse(event.getRequestURL().toString());
            OAuth2ServerSupport serverSupport = OAuth2UserExitHelper.serverSupportForUrl(serverSupports, uri, logger);
            if (serverSupport != null) {
                OAuth2TokenWrapper tokens = OAuth2UserExitHelper.readTokenForUrl(uri, serverSupport, tokenStorage, logger);
                if (tokens != null) {
                    if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                        logger.logDebug("Token storage returned with an access token and a refresh token. Storage: " + tokenStorage + ". The access token is: "
                                + ((tokens.accessToken != null && tokens.accessToken.length() > 0) ? "valid" : "invalid") +
                                ". The refresh token is: " + ((tokens.refreshToken != null && tokens.refreshToken.length() > 0) ? "valid" : "invalid"));
                    addAccessToken(tokens.accessToken, false, event);
                    state = new OAuth2FlowState(serverSupport);
                    state.usedTokens = tokens;
                    // Not new, since these tokens came from storage.
                    state.areTokensNew = false;
                    state.saveToContext(event.getConversationContext());
                }
            }
        }
        // Continues the chain whether or not a header was added.
        return chain.filter();
    }

    private void addAccessToken(String token, boolean isTokenNew, ISendEvent event) {
        // E.g. token abc gives the header value "Bearer abc".
        String value = String.format("Bearer %s", token);
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
            logger.logDebug("Adding access token. URL: " + event.getRequestURL() + "Token status: " + (isTokenNew ? "new" : "stored"));
        event.getRequestHeaders().put("Authorization", value);
    }
}
