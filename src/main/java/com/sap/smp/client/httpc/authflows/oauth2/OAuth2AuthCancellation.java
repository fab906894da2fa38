package com.sap.smp.client.httpc.authflows.oauth2;

/**
 * What the OAuth2 response filter answers when it cancels a conversation.
 */
public enum OAuth2AuthCancellation {
    UNSUCCESSFUL_AUTH
}
