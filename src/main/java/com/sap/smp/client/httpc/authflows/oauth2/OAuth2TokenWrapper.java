package com.sap.smp.client.httpc.authflows.oauth2;

import java.io.Serializable;

/**
 * An access token and the refresh token issued with it.
 */
public class OAuth2TokenWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String accessToken;
    public final String refreshToken;

    public OAuth2TokenWrapper(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }
}
