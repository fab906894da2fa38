/*
 * Adds request and response filters to a manager for each flow that has a provider. The two Basic
 * filters share a per-conversation state map. The response filter stores credentials after a 401
 * challenge and asks for a restart, and on the rerun the request filter turns them into an
 * Authorization header. The SAML2 response filter blocks until a web strategy reports the end of
 * sign-in, and the SAML2 request filter then copies the WebView cookies onto requests.
 */
package com.sap.smp.client.httpc.authflows;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Sets up the common authentication flows on a conversation manager: Basic (on a challenge, or
 * upfront) and SAML2 through a web strategy.
 */
public class CommonAuthFlowsConfigurator implements IManagerConfigurator
{
	/**
	 * This key names the shared state map and is the descriptor of both Basic filters, so both
	 * filters read and write the same map.
	 */
	private static final String BASIC_STATE = "BasicAuthentication";
	private static final String TOKEN = "token";

	private final Context context;
	private UsernamePasswordProvider basicProvider;
	private SAML2ConfigProvider saml2Provider;

	public CommonAuthFlowsConfigurator(Context context)
	{
		this.context = context;
	}

	public CommonAuthFlowsConfigurator supportBasicAuthUsing(UsernamePasswordProvider provider)
	{
		this.basicProvider = provider;
		return this;
	}

	public CommonAuthFlowsConfigurator supportSaml2AuthUsing(SAML2ConfigProvider provider)
	{
		this.saml2Provider = provider;
		return this;
	}

	/**
	 * Adds the filters of the flows asked for to the manager.
	 */
	@Override
	public HttpConversationManager configure(HttpConversationManager manager)
	{
		if (basicProvider != null)
		{
			manager.getRequestFilters().add(new BasicRequestFilter(basicProvider));
			manager.getResponseFilters().add(new BasicResponseFilter(basicProvider));
		}
		if (saml2Provider != null)
		{
			manager.getRequestFilters().add(new Saml2RequestFilter());
			manager.getResponseFilters().add(new Saml2ResponseFilter(saml2Provider));
		}
		return manager;
	}

	/**
	 * Sends the conversation's credentials, asking the provider for them upfront when there are none.
	 */
	private static final class BasicRequestFilter implements IRequestFilter
	{
		private final UsernamePasswordProvider provider;

		BasicRequestFilter(UsernamePasswordProvider provider)
		{
			this.provider = provider;
		}

		@Override
		public Object getDescriptor()
		{
			return BASIC_STATE;
		}

		@Override
		public Object filter(ISendEvent event, IRequestFilterChain chain)
		{
			// Passing true creates the map on first use. It lives in the conversation context, so
			// a token stored by the response filter is found here when the request restarts.
			Map<String, Object> state = event.getConversationContext().getStateMap(BASIC_STATE, true);
			Object token = state.get(TOKEN);
			// The provider is asked upfront only when no token is stored. An answer that is not a
			// UsernamePasswordToken, such as null, is neither stored nor sent.
			if (token == null)
			{
				token = provider.onCredentialsNeededUpfront(event);
				if (token instanceof UsernamePasswordToken)
					state.put(TOKEN, token);
			}
			if (token instanceof UsernamePasswordToken)
			{
				UsernamePasswordToken up = (UsernamePasswordToken) token;
				// For example, "user" and "pass" give "user:pass", which is Base64-encoded without
				// line breaks to the header "Basic dXNlcjpwYXNz".
				String pair = up.getUsername() + ":" + up.getPassword();
				event.getRequestHeaders().put("Authorization",
						"Basic " + Base64.encodeToString(pair.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
			}
			return chain.filter();
		}
	}

	/**
	 * On a 401 with a Basic challenge, asks the provider for credentials and runs the request again with them.
	 */
	private static final class BasicResponseFilter implements IResponseFilter
	{
		private final UsernamePasswordProvider provider;

		BasicResponseFilter(UsernamePasswordProvider provider)
		{
			this.provider = provider;
		}

		@Override
		public Object getDescriptor()
		{
			return BASIC_STATE;
		}

		@Override
		public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException
		{
			// Only a 401 that offers a Basic scheme is handled. Other responses, and a provider
			// that answers no token, pass down the chain.
			if (event.getResponseStatusCode() == 401 && isBasicChallenge(event.getResponseHeaders().get("WWW-Authenticate")))
			{
				Object token = provider.onCredentialsNeededForChallenge(event);
				if (token instanceof UsernamePasswordToken)
				{
					// This replaces any stored token, so the rerun sends these credentials rather
					// than asking upfront.
					event.getConversationContext().getStateMap(BASIC_STATE, true).put(TOKEN, token);
					return RESTART_SIGNAL;
				}
			}
			return chain.filter();
		}

		private static boolean isBasicChallenge(List<String> challenges)
		{
			if (challenges != null)
			{
				for (String challenge : challenges)
				{
					// The match ignores case after trimming. "Basic realm=x" matches and "Bearer
					// x" does not; a null header list gives false.
					if (challenge.trim().toLowerCase(Locale.ENGLISH).startsWith("basic"))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Sends the cookies that the SAML2 web authentication left in the WebView's cookie store.
	 */
	private static final class Saml2RequestFilter implements IRequestFilter
	{
		@Override
		public Object getDescriptor()
		{
			return null;
		}

		@Override
		public Object filter(ISendEvent event, IRequestFilterChain chain)
		{
			String cookies = CookieManager.getInstance().getCookie(event.getRequestURL().toString());
			// An empty cookie string leaves the headers unchanged, and so does a Cookie header
			// that is already set.
			if (cookies != null && cookies.length() > 0 && !event.getRequestHeaders().containsKey("Cookie"))
				event.getRequestHeaders().put("Cookie", cookies);
			return chain.filter();
		}
	}

	/**
	 * On a response with the challenge header, lets the resolved web strategy take the user to the
	 * finish endpoint, waits for it, and runs the request again; cancels the conversation when the user
	 * leaves it.
	 */
	private final class Saml2ResponseFilter implements IResponseFilter
	{
		private final SAML2ConfigProvider provider;

		Saml2ResponseFilter(SAML2ConfigProvider provider)
		{
			this.provider = provider;
		}

		@Override
		public Object getDescriptor()
		{
			return null;
		}

		@Override
		public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException
		{
			// Only the presence of the provider's header starts the flow; the status code is not
			// checked.
			if (!event.getResponseHeaders().containsKey(provider.getAuthChallengeHeaderName()))
				return chain.filter();
			// The latch and the one-element array carry the callback's outcome back to this
			// thread. The write happens before countDown, so after await this thread sees it.
			final CountDownLatch done = new CountDownLatch(1);
			final boolean[] success = new boolean[1];
			String finishEndpoint = provider.getFinishEndpointURL();
			WebStrategies.inst.resolve(finishEndpoint, provider.getFinishEndpointParameterName())
					.startSAML2Authentication(context, finishEndpoint, new SAML2AuthenticationCompleteCallback()
					{
						@Override
						public void onComplete(boolean ok)
						{
							success[0] = ok;
							done.countDown();
						}
					});
			try
			{
				done.await();
			} catch (InterruptedException e)
			{
				throw new IOException(e);
			}
			// On success the request restarts with the new cookies. Otherwise the provider itself
			// is the non-null result that cancels the conversation.
			return success[0] ? RESTART_SIGNAL : provider;
		}
	}
}
