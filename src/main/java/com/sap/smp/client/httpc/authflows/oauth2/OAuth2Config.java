package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

/**
 * What a client needs to ask an OAuth2 token endpoint for tokens.
 */
public class OAuth2Config {

    public final Uri tokenEndpoint;
    public final String scope;
    public final String clientId;

    public OAuth2Config(Uri tokenEndpoint, String scope, String clientId) {
        this.tokenEndpoint = tokenEndpoint;
        this.scope = scope;
        this.clientId = clientId;
    }
}
