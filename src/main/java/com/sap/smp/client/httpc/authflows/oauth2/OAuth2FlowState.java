/*
 * Per-conversation record of the server support that matched, the tokens that were sent and
 * whether they were newly acquired. It is kept in the conversation context's state map under a
 * fixed key, so later sends on the same conversation can read it back.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import com.sap.smp.client.httpc.IContext;

import java.util.Map;

public class OAuth2FlowState {

    private static final String OAUTH_FLOW_STATE = "OAUTH_FLOW_STATE";
    public OAuth2ServerSupport winningServerSupport;
    public OAuth2TokenWrapper usedTokens;
    public boolean areTokensNew;

    public OAuth2FlowState(OAuth2ServerSupport winner) {
        winningServerSupport = winner;
    }

    public void saveToContext(IContext context) {
        // The reader passes false and checks for a null map, so stateFromContext returns null
        // until something is saved.
        Map<String, Object> stateMap = context.getStateMap(OAuth2FlowState.class.getSimpleName(), true);
        // A second save replaces the earlier state.
        stateMap.put(OAUTH_FLOW_STATE, this);
    }

    public static OAuth2FlowState stateFromContext(IContext context) {
        OAuth2FlowState res = null;
        Map<String, Object> stateMap = context.getStateMap(OAuth2FlowState.class.getSimpleName(), false);
        if (stateMap != null) {
            Object value = stateMap.get(OAUTH_FLOW_STATE);
            if (value != null) {
                res = (OAuth2FlowState) value;
            }
        }
        return res;
    }
}
