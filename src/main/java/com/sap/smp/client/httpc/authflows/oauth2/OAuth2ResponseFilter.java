package com.sap.smp.client.httpc.authflows.oauth2;

import android.content.Context;
import android.net.Uri;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Drives OAuth2 for a conversation. A flow state saved in the conversation context decides whether
 * a response is the first challenge or the answer to a request this filter restarted.
 */
public class OAuth2ResponseFilter implements IResponseFilter {

	private OAuth2TokenStorage tokenStorage;
	private final List<OAuth2ServerSupport> serverSupports;
	private final Context appContext;	
	
	private final ClientLogger logger;

	public OAuth2ResponseFilter(List<OAuth2ServerSupport> serverSupports, Context appContext, OAuth2TokenStorage tokenStorage) {
		this.tokenStorage = tokenStorage;
		this.serverSupports = serverSupports;
		
		this.appContext = appContext;
		this.logger = Supportability.getInstance().getClientLogger(appContext, "com.sap.smp.authflows");	
	}
	
	@Override
	public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
		Object result = null;
		// Server-support lookup and token storage keys both use the request URL, as the request
		// filter and the token manager do, so tokens saved here are found again after a redirect.
		Uri requestUri = Uri.parse(event.getSendEvent().getRequestURL().toString());
		// No state means no OAuth2 attempt has been made for this conversation yet. A restarted
		// request comes back with state and takes the else branch below.
		OAuth2FlowState state = OAuth2FlowState.stateFromContext(event.getConversationContext());
		if(state == null) { //OAuth2 flow no started yet for the given request
			// Only 4xx responses are examined; every other status goes straight down the chain.
			if(isInterestingResponse(event)) {
				OAuth2ServerSupport serverSupport = OAuth2UserExitHelper.serverSupportForUrl(serverSupports, requestUri, this.logger);
				if(serverSupport != null) { //the given server support is specifically interested in the URL in question
					if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
						this.logger.logDebug("The "+ requestUri.toString()+" endpoint is supported. Server support object: "+serverSupport);
					boolean triggerChallenge = serverSupport.canRecognizeChallengeInResponse(event);
					if (triggerChallenge) { //and the request indeed concerns an OAuth2 challenge
						if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug("A server support recognized an OAuth2 challenge. Server support: "+serverSupport+" URL: "+ event.getResponseURL());
						OAuth2TokenWrapper oauth2TokenWrapper = OAuth2UserExitHelper.readTokenForUrl(requestUri, serverSupport, this.tokenStorage, logger);
						if(oauth2TokenWrapper != null) { //a token is stored under the given request, that we can re-use
							if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel())) {
								this.logger.logDebug("Token storage returned with an access token and a refresh token. Storage: "+ tokenStorage +". The access token is:"
									+ ((oauth2TokenWrapper.accessToken != null && oauth2TokenWrapper.accessToken.length()>0) ? "valid":"invalid") 
									+ ". The refresh token is: "
									+ ((oauth2TokenWrapper.refreshToken != null && oauth2TokenWrapper.refreshToken.length()>0) ? "valid":"invalid"));
								this.logger.logDebug("Retrying the request with the stored access token. URL: " + event.getResponseURL());
							}
							// State must be saved before returning RESTART_SIGNAL, or the retried
							// response would be treated as a first challenge again.
							state = new OAuth2FlowState(serverSupport);
							state.usedTokens = oauth2TokenWrapper; 
							// Marked as not new so that a renewed challenge falls back to the
							// refresh token flow instead of failing at once.
							state.areTokensNew = false; //no idea if successful for now
							state.saveToContext(event.getConversationContext());
							result = IResponseFilter.RESTART_SIGNAL;
						} else {//no token has been saved for this request
							if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
								this.logger.logDebug("Token storage does not contain tokens for this request. Relaunching OAuth2 Authorization Code flow for the URL from scratch. Storage: "+tokenStorage + " URL: "+event.getResponseURL());
							// A successful flow has already saved state with areTokensNew set to
							// true, so a renewed challenge on the restart ends the flow.
							result = startAuthorizationFlow(serverSupport, event)?IResponseFilter.RESTART_SIGNAL:OAuth2AuthCancellation.UNSUCCESSFUL_AUTH;
						}
					} else { //the support object does not recognize the request as an OAuth2 challenge
						if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug("Suspicious response turns out not to be an OAuth2 challenge. Response: "+ event.getResponseStatusCode());
						result = chain.filter();
					}
				} else {//no support for this OAuth2 endpoint
					if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
						this.logger.logDebug("The endpoint is not supported. The endpoint: "+requestUri);				
					result = chain.filter();
				}
			} else { //the response neither in the challenge range, nor an OAuth2 endpoint was hit
				if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
					this.logger.logDebug("HTTP response cannot be OAuth2-related. Response: "+ event.getResponseStatusCode());	
				result = chain.filter();
			}
		} else { // OAuth2 flow has been already launched for the given request and state has already been saved
			OAuth2ServerSupport winningServerSupport = state.winningServerSupport;
			// Any response the winning support does not call a challenge counts as success,
			// whatever its status code.
			if(!winningServerSupport.canRecognizeChallengeInResponse(event)) { //not a challenge => successful authentication
				if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
					this.logger.logDebug("Successful OAuth2 authorizationURL:"+ event.getResponseURL() + "Token was:"+ (state.areTokensNew ? "new":"stored"));
				// Stored tokens are already in storage; only freshly acquired ones are written
				// here, waiting for the save to finish.
				if(state.areTokensNew) {
					String tokenStorageKey = OAuth2UserExitHelper.composeTokenStorageKeyForUrl(requestUri, winningServerSupport);
					try {
						boolean successfulSavingOfTokens = this.tokenStorage.saveTokens(tokenStorageKey, state.usedTokens).get();
						if (successfulSavingOfTokens && ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug("Storing newly acquired OAuth2 tokens in storage for the request was successful");        						
					} catch (InterruptedException e) {
						if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug(e.getMessage());
					} catch (ExecutionException e) {
						if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug(e.getMessage());
					}
				}			
				result = chain.filter();
			} else { //yet again, a challenge. Hopefully there is enough data to proceed with a refresh token flow

				// New tokens that were denied at once would only repeat the same flow, so the
				// conversation stops here.
				if(state.areTokensNew) { //if we just got new tokens that were immediately denied, better stop now!
					if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
						this.logger.logDebug("Unsuccessful OAuth2 authorization using new access token. Makes no sense to keep on trying. OAuth2 flow fails. URL:" + event.getResponseURL());
					result = OAuth2AuthCancellation.UNSUCCESSFUL_AUTH;
				}  else {//it was a pre-existing token, that got denied for some reason
					if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
						this.logger.logDebug("Unsuccessful OAuth2 authorization using stored access token. URL" + event.getResponseURL());
					// Only null is checked, so an empty refresh token still leads to the refresh
					// attempt.
					if(state.usedTokens.refreshToken != null) { //a refresh token seems to present in the content, let's try to use it
						if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
							this.logger.logDebug("Starting OAuth2 refresh token flow. URL: "+ event.getResponseURL()+ " Support object: "+ winningServerSupport);
						// On success the state now holds new tokens, so a further challenge stops
						// at the areTokensNew check.
						if(startRefreshTokenFlow(winningServerSupport, event)) { //the refresh token flow succeeded, we just need to retry the conversation
							if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
								this.logger.logDebug("Refresh token flow succeed. Restarting the conversation "+ event.getResponseURL() + " Support object: "+winningServerSupport);
							result = IResponseFilter.RESTART_SIGNAL;
						} else {//the pre-existing refresh token has failed to get us new credentials, time to start the whole flow from scratch
							if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
								this.logger.logDebug("Refresh token flow failed. Starting authorization flow. URL: "+ event.getResponseURL() + " Support object: "+winningServerSupport);
							if (startAuthorizationFlow(winningServerSupport, event)) { //the authorization flow succeeded, we just need to retry the conversation
								result = IResponseFilter.RESTART_SIGNAL;
							} else { //even such sweet talking with the authorization server did not succeed. 
								result = OAuth2AuthCancellation.UNSUCCESSFUL_AUTH;
							}
						}							
					}  else {  //no refresh token in the existing container... we have to pay our way into the authorization server by starting the auth flow w/o kneeling 
						result = startAuthorizationFlow(winningServerSupport, event)?IResponseFilter.RESTART_SIGNAL:OAuth2AuthCancellation.UNSUCCESSFUL_AUTH;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Only an authorization code grant config gets an executor; any other config type, or null,
	 * yields null.
	 */
	private BaseOAuth2FlowExecutor createOAuth2FlowForConfig(OAuth2Config config) {
		BaseOAuth2FlowExecutor result = null;
		if (config instanceof OAuth2AuthCodeGrantConfig)
			result = new OAuth2AuthorizationCodeFlowExecutor(this.appContext,config);
		return result;
	}
	
	/**
	 * Blocks until the flow completes. Interruption or failure is logged and reported as false.
	 * Acquired tokens go into the conversation state, which is created if absent, and are marked
	 * new.
	 */
	private boolean executeOAuth2Flow(BaseOAuth2FlowExecutor flowExecutor, OAuth2ServerSupport serverSupport, IReceiveEvent event) {
		OAuth2TokenWrapper tokens = null;
		try {
			tokens = flowExecutor.executeFlow().get();
		} catch (InterruptedException e) {
			if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
				this.logger.logDebug(e.getMessage());
		} catch (ExecutionException e) {
			if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
				this.logger.logDebug(e.getMessage());
		}
		boolean hasTokenBeenAcquired = false;
		if(tokens != null) {
			if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
				this.logger.logDebug("Tokens have been successfully acquired. The access token is: "
						+ (tokens.accessToken != null && tokens.accessToken.length()> 0? "valid":"invalid")
						+ ". The refresh token is: "
						+ (tokens.refreshToken != null && tokens.refreshToken.length() > 0 ? "valid" : "invalid Executer: " + flowExecutor.getClass()));
			hasTokenBeenAcquired = true;
			OAuth2FlowState state = OAuth2FlowState.stateFromContext(event.getConversationContext());	
			if(state == null) {
				state = new OAuth2FlowState(serverSupport);
				state.saveToContext(event.getConversationContext());
			}
			
			state.usedTokens = tokens;
			state.areTokensNew = true;

			String tokenStorageKey = OAuth2UserExitHelper.composeTokenStorageKeyForUrl(Uri.parse(event.getSendEvent().getRequestURL().toString()), serverSupport);
			// This save is not awaited; the filter saves the same tokens again, and waits, once a
			// request succeeds with them.
			this.tokenStorage.saveTokens(tokenStorageKey, tokens);
		} else {
			if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel()))
				this.logger.logDebug("Tokens could not have been acquired. Executer: "+flowExecutor.getClass());
		}
		return hasTokenBeenAcquired;
	}

	private boolean startAuthorizationFlow(OAuth2ServerSupport winningServerSupport, IReceiveEvent event) {
		OAuth2Config config = OAuth2UserExitHelper.acquireConfig(winningServerSupport, event, this.logger); //should we check null or just let NPE floating up the whole call stack?
		BaseOAuth2FlowExecutor flowExecutor = createOAuth2FlowForConfig(config);
		return executeOAuth2Flow(flowExecutor, winningServerSupport, event);
	}
	
	private boolean startRefreshTokenFlow(OAuth2ServerSupport winningServerSupport, IReceiveEvent event) {
		// Reads tokens from the saved state, so this is only called when state exists for the
		// conversation.
		OAuth2FlowState state = OAuth2FlowState.stateFromContext(event.getConversationContext());	
		String refreshToken = state.usedTokens.refreshToken; //should we check null or just let NPE floating up the whole call stack?
		OAuth2Config config = OAuth2UserExitHelper.acquireConfig(winningServerSupport, event, this.logger); //should we check null or just let NPE floating up the whole call stack?
		OAuth2RefreshTokenFlowExecutor refreshTokenFlowExecutor = new OAuth2RefreshTokenFlowExecutor(refreshToken, config, appContext);
		return executeOAuth2Flow(refreshTokenFlowExecutor, winningServerSupport, event);
	}

	private boolean isInterestingResponse(IReceiveEvent event) {
		// Covers 400 through 499 inclusive.
		return event.getResponseStatusCode() <500 && event.getResponseStatusCode() >= 400; //the range of HTTP responses that warrant further checks
	}
		
	@Override
	public Object getDescriptor() {
		return null;
	}
}
