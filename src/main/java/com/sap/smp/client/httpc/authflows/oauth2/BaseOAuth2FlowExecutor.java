/*
 * Shared base for the OAuth2 flows. Subclasses build a form-encoded token request body, and
 * getTokensFromResponse posts it to the configured token endpoint and turns a 200 JSON reply into
 * an OAuth2TokenWrapper. The result is read right after the conversation is started, so the
 * listeners must have filled the one-slot result array by then. Each subclass supplies
 * executeFlow, which wraps the outcome in a Future. A non-200 status or an unparseable body is
 * only logged and leaves the result null.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;
import com.sap.smp.client.httpc.utils.SynchronousExecutor;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseOAuth2FlowExecutor {
    /**
     * Shared with subclasses, which may cast it to the concrete config type their flow needs.
     */
    protected final OAuth2Config config;
    private final HttpConversationManager manager;
    private final ClientLogger logger;

    public BaseOAuth2FlowExecutor(OAuth2Config config, Context context) {
        this.config = config;
        // One conversation manager per executor; getTokensFromResponse sets its executor before
        // each use.
        this.manager = new HttpConversationManager(context);
        this.logger = Supportability.getInstance().getClientLogger(context, "com.sap.smp.authflows");
    }

    /**
     * The returned Future carries the tokens; the implementations in this package may set null as
     * its result when the token request yields nothing.
     */
    public abstract Future<OAuth2TokenWrapper> executeFlow();

    /** The value encoded for a form body; null stays null. */
    static String formEncode(String value) {
        if (value == null)
            return null;
        try {
            // UTF-8 is always available on Java platforms, so the catch only converts the checked
            // exception. Spaces become '+' as form encoding requires, e.g. 'a b&c' gives
            // 'a+b%26c'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    final OAuth2TokenWrapper getTokensFromResponse(OAuth2Config startConfig,final String requestBody){
        // A one-element array lets the anonymous response listener write the result, since
        // captured locals must be effectively final.
        final OAuth2TokenWrapper[] token = new OAuth2TokenWrapper[1];
        URL tokenEndpointUrl = null;
        try {
            // Goes through the Uri's string form to get a java.net.URL for the conversation
            // manager.
            tokenEndpointUrl = new URL(startConfig.tokenEndpoint.toString());
        } catch (MalformedURLException e) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                logger.logDebug(e.getMessage());
        }
        // token[0] is read straight after start(), so the exchange must finish on this thread; the
        // synchronous executor set here is what that relies on.
        manager.setExecutor(SynchronousExecutor.inst);
        manager.create(tokenEndpointUrl).setMethod(HttpMethod.POST).setRequestListener(new IRequestListener() {
            @Override
            public Object onRequestHeaderSending(ISendEvent sendEvent) {
                // The body is a URL-encoded form, matching how subclasses build it with
                // formEncode.
                sendEvent.getRequestHeaders().put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return null;
            }

            @Override
            public Object onRequestBodySending(ITransmitEvent transmitEvent) throws IOException {
                try {
                    transmitEvent.getWriter().write(requestBody);
                } catch (IOException e) {
                    if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                        logger.logDebug(e.getMessage());
                    // Rethrown after logging so the conversation sees the write failure.
                    throw e;
                }
                return null;
            }
        }).setResponseListener(new IResponseListener() {
            @Override
            public void onResponseReceived(IReceiveEvent responseReceiveEvent) throws IOException {
                // Only 200 counts as success; any other status leaves token[0] null.
                if (responseReceiveEvent.getResponseStatusCode() == 200) {
                    BufferedReader br = new BufferedReader(responseReceiveEvent.getReader());
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Newlines are put back between lines; the JSON parser ignores them.
                        sb.append(line + "\n");
                    }
                    String response = sb.toString();
                    try {
                        JSONObject myresponse = new JSONObject(String.valueOf(sb));
                        // access_token is required (getString throws when it is missing, landing
                        // in the catch); refresh_token is optional and null when absent. E.g.
                        // {"access_token":"a1"} gives a wrapper with a1 and a null refresh token.
                        token[0] = new OAuth2TokenWrapper(myresponse.getString("access_token"), myresponse.optString("refresh_token", null));
                    } catch (JSONException e1) {
                        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                            logger.logDebug("The HTTP response cannot converted to JSON");
                    }
                } else {
                    if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                        logger.logDebug("Could not acquire an access token. Response code:" + responseReceiveEvent.getResponseStatusCode());
                }
            }
        }).setFlowListener(new EmptyFlowListener() {

            @Override
            public void onCompletion() {
                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
                    logger.logDebug("Exchange of authorization code for new access token failed. OAuth2 authorization fails.");
            }
        }).start();
        // Null when the status was not 200, the body was not JSON or it lacked access_token.
        return token[0];
    }
}
