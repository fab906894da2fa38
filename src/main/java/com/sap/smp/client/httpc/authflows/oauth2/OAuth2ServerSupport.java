package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.util.concurrent.Future;

/**
 * Knows one kind of OAuth2 protected server: which URLs it serves, how it challenges, which
 * authorization server it uses and under which URL its tokens are stored.
 */
public interface OAuth2ServerSupport {

    Future<Boolean> isSupportedEndpoint(Uri url);

    boolean canRecognizeChallengeInResponse(IReceiveEvent response);

    Future<OAuth2Config> configForChallenge(IReceiveEvent challengeResponse);

    /**
     * @return the URL the tokens of the request URL are stored under; never null.
     */
    Uri transformRequestUrlToStorageUrl(Uri requestUrl);
}
