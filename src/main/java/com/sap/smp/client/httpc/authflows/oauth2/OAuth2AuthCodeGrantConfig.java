/*
 * Configuration for the authorization code grant. It adds the authorization endpoint, redirect URI
 * and client secret to the base token settings and builds the URL that starts the browser step.
 * The constructor rejects null URIs and any scheme other than http or https.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

public class OAuth2AuthCodeGrantConfig extends OAuth2Config {

    public final Uri authorizationEndpoint;
    public final Uri redirectUri;
    public final String clientSecret;

    public OAuth2AuthCodeGrantConfig(Uri authorizationEndpoint, Uri tokenEndpoint, String scope, String clientId,
                                        String clientSecret, Uri redirectUri) {
        super(tokenEndpoint, scope, clientId);
        if (authorizationEndpoint == null) {
            throw new IllegalArgumentException("Authorization endpoint parameter is null.");
        }
        if (redirectUri == null) {
            throw new IllegalArgumentException("Redirect URI parameter is null.");
        }
        String authorizationEndpointSchemeString = authorizationEndpoint.getScheme();
        String redirectUriSchemeString = redirectUri.getScheme();
        boolean isHttpOrHttps =
                        ("http".equalsIgnoreCase(authorizationEndpointSchemeString) || "https".equalsIgnoreCase(authorizationEndpointSchemeString)) &&
                        ("http".equalsIgnoreCase(redirectUriSchemeString) || "https".equalsIgnoreCase(redirectUriSchemeString));
        // Stays false, so any URI failing the check above throws.
        boolean schemeIsValid = false;
        if (!isHttpOrHttps) {
            if (schemeIsValid) {
                // we dont have means to check the schema is registered via Android Manifest
            } else {
                throw new IllegalArgumentException(
                        String.format("The redirect URI scheme %s is not supported by this application." +
                                " It must be defined in the 'AndroidManifest.xml' first and the application must be ready to handle it."
                                , redirectUriSchemeString));
            }
        }
        this.authorizationEndpoint = authorizationEndpoint;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }


    /**
     * Builds on the endpoint, keeping its existing query, and appends response_type=code,
     * client_id and redirect_uri, query-encoded by Uri.Builder. Scope is added only when non-null
     * and state only when non-empty; e.g. a null state omits the parameter.
     */
    public Uri authorizationRequestUrl(String state) {
        Uri.Builder builder = authorizationEndpoint.buildUpon();
        builder.appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri.toString());
        if (this.scope != null) {
            builder.appendQueryParameter("scope", scope);
        }
        if (state != null && !state.isEmpty()) {
            builder.appendQueryParameter("state", state);
        }
        return builder.build();
    }
}
