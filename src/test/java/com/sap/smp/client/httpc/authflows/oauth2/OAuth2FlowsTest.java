package com.sap.smp.client.httpc.authflows.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.authflows.webstrategies.OAuth2AuthorizationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.OAuth2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.OAuth2WebStrategyResolver;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OAuth2FlowsTest {

	private static final String CLIENT = "client-1";
	private static final String ITEMS = "/odata/applications/v1/app/Items";

	/**
	 * All five fields are rebuilt for every test, by setUp and configure, so no tokens or login
	 * state carry over between tests.
	 */
	private OAuth2ServerStandIn server;
	private Application app;
	private InMemoryOAuth2TokenStorage storage;
	private List<OAuth2ServerSupport> supports;
	private HttpConversationManager manager;

	/** The caller's support for the stand-in on 127.0.0.1: a 401 is the challenge, tokens are kept per URL without query. */
	static class LoopbackSupport implements OAuth2ServerSupport {
		final Uri server;
		final OAuth2Config config;

		LoopbackSupport(Uri server, OAuth2Config config) {
			this.server = server;
			this.config = config;
		}

		public Future<Boolean> isSupportedEndpoint(Uri url) {
			return CompletableFuture.completedFuture(server.getEncodedAuthority().equals(url.getEncodedAuthority()));
		}

		/**
		 * Only a 401 counts as a challenge, so any other status, such as the 404 in the error
		 * test, goes to the caller unchanged.
		 */
		public boolean canRecognizeChallengeInResponse(IReceiveEvent response) {
			return response.getResponseStatusCode() == 401;
		}

		/**
		 * Ignores the response and always hands back the config given at construction, which may
		 * be null where no challenge is expected.
		 */
		public Future<OAuth2Config> configForChallenge(IReceiveEvent challengeResponse) {
			return CompletableFuture.completedFuture(config);
		}

		/**
		 * Dropping the query makes ITEMS?$top=1 and ITEMS share one storage entry, which the token
		 * manager test depends on.
		 */
		public Uri transformRequestUrlToStorageUrl(Uri requestUrl) {
			return requestUrl.buildUpon().clearQuery().build();
		}
	}

	/** Hears how a conversation ends. */
	static class Recorder extends EmptyFlowListener implements IResponseListener {
		/**
		 * Synchronized because the callbacks run on the manager's executor while the test thread
		 * reads the list; status and body are read only after await, after the latch has been
		 * counted down.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		int status;
		String body;

		public void onCancellationByResponseFilter(ICancellationEvent e) { events.add("cancelledByResponseFilter"); }
		public void onMaximumRestartsReached(ICancellationEvent e) { events.add("maxRestarts"); }
		/**
		 * The error is kept in the list, so any test that compares events against a list with only
		 * a response or cancellation entry fails on a communication error.
		 */
		public void onCommunicationError(IOException e) { events.add("error " + e); }
		public void onCompletion() { done.countDown(); }

		public void onResponseReceived(IReceiveEvent event) throws IOException {
			status = event.getResponseStatusCode();
			body = IReceiveEvent.Util.getResponseBody(event.getReader());
			events.add("response");
		}

		Recorder await() throws InterruptedException {
			// Bounds each wait at 20 seconds, so a flow stuck waiting for a login fails the test
			// instead of hanging it.
			assertTrue("conversation ended", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void setUp() throws IOException {
		server = OAuth2ServerStandIn.start(CLIENT, "/cb");
		app = RuntimeEnvironment.getApplication();
		// A null scope, so the authorize URL carries no scope parameter, as the resolver test
		// expects; the scope test calls configure again.
		configure(null);
	}

	/** The filters for the stand-in, asking for the given scope. */
	private void configure(String scope) {
		OAuth2AuthCodeGrantConfig config = new OAuth2AuthCodeGrantConfig(Uri.parse(server.base() + "/oauth2/api/v1/authorize"),
				Uri.parse(server.base() + "/oauth2/api/v1/token"), scope, CLIENT, null, Uri.parse(server.redirectUri()));
		supports = Collections.<OAuth2ServerSupport>singletonList(new LoopbackSupport(Uri.parse(server.base()), config));
		// A new storage and manager on every call, so reconfiguring also drops any saved tokens
		// and earlier filters.
		storage = new InMemoryOAuth2TokenStorage();
		manager = new HttpConversationManager(app);
		manager.getRequestFilters().add(new OAuth2RequestFilter(supports, app, storage));
		manager.getResponseFilters().add(new OAuth2ResponseFilter(supports, app, storage));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Uri uri(String path) {
		return Uri.parse(server.base() + path);
	}

	/** Starts a GET on the manager's own executor: the flow waits there while the test drives the login. */
	private Recorder get(String path) throws IOException {
		Recorder r = new Recorder();
		// start hands the conversation to the manager and returns, so the Recorder is returned
		// before the conversation ends.
		manager.create(new URL(server.base() + path)).setFlowListener(r).setResponseListener(r).start();
		return r;
	}

	/** The login Activity that the flow started. */
	private OAuth2AuthActivity nextLogin() throws InterruptedException {
		return nextLoginScreen().get();
	}

	private ActivityController<OAuth2AuthActivity> nextLoginScreen() throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, because the Activity is started from
		// the flow's thread. getNextStartedActivity consumes the intent, so each call yields a
		// different login, and later assertNull checks see only new starts.
		for (int i = 0; i < 200; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return Robolectric.buildActivity(OAuth2AuthActivity.class, intent).setup();
			Thread.sleep(50);
		}
		fail("no login Activity started");
		return null;
	}

	private static WebView webView(OAuth2AuthActivity a) {
		// Relies on the WebView being the first child of the Activity's content view.
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Hands a navigation to the Activity's WebView client as the WebView does; true when the client takes it over. */
	private static boolean navigate(OAuth2AuthActivity a, final String url) {
		WebView wv = webView(a);
		// Returns what the client's shouldOverrideUrlLoading answers for a main-frame GET
		// redirect, the form a server redirect takes.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return true; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	/** The WebView loads the authorize page that the Activity was given and follows it to its redirect. */
	private static boolean reachRedirect(OAuth2AuthActivity a) throws IOException {
		// Robolectric's WebView does not fetch pages, so the test opens the last URL the Activity
		// loaded, the authorize request, itself.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView(a)).getLastLoadedUrl()).openConnection();
		// Without following redirects the 302 and its Location header, the redirect URI carrying
		// the code, stay visible.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		c.disconnect();
		return navigate(a, location);
	}

	/** A GET that needs a login, through the login Activity. */
	private Recorder login(String path) throws Exception {
		Recorder r = get(path);
		OAuth2AuthActivity a = nextLogin();
		assertTrue(reachRedirect(a));
		// The Activity closing itself shows it accepted the code redirect as the end of the login.
		assertTrue(a.isFinishing());
		return r.await();
	}

	/**
	 * A proxy answers getResponseStatusCode with the status and every other method with the
	 * headers map, so it serves only calls to the status and header getters.
	 */
	private static IReceiveEvent response(final int status, final Map<String, List<String>> headers) {
		return (IReceiveEvent) Proxy.newProxyInstance(IReceiveEvent.class.getClassLoader(), new Class<?>[] { IReceiveEvent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// The cast boxes the int so both branches of the conditional yield an Object.
				return method.getName().equals("getResponseStatusCode") ? (Object) status : headers;
			}
		});
	}

	// ---- jobs

	@Test
	public void challengeRunsTheAuthorizationCodeFlowAndRetriesWithTheBearerToken() throws Exception {
		Recorder r = login(ITEMS);
		// Only one response event: the 401 was handled by the filters and never reached the
		// caller.
		assertEquals(Arrays.asList("response"), r.events);
		assertEquals(200, r.status);
		assertEquals("{\"d\":{\"path\":\"" + ITEMS + "\"}}", r.body);
		// One code grant and one 401: the first request was challenged, and the retry with the
		// bearer token succeeded.
		assertEquals(1, server.granted("authorization_code"));
		assertEquals(1, server.unauthorized.get());
	}

	@Test
	public void accessTokenIssuedWithoutARefreshTokenIsUsed() throws Exception {
		server.issueRefreshTokens(false);
		Recorder r = login(ITEMS);
		assertEquals(Arrays.asList("response"), r.events);
		assertEquals(200, r.status);
	}

	@Test
	public void scopeAndRedirectUriWithAQueryReachTheTokenEndpointUnchanged() throws Exception {
		server.stop();
		server = OAuth2ServerStandIn.start(CLIENT, "/cb?app=items&v=1");
		configure("read write");
		assertEquals(200, login(ITEMS).status);
		assertEquals(1, server.granted("authorization_code"));
		// The scope with its space arrives at the token endpoint as configured.
		assertEquals("read write", server.grantedScope);
	}

	@Test
	public void secondRequestReusesTheStoredToken() throws Exception {
		login(ITEMS);
		Recorder r = get(ITEMS).await();
		assertEquals(200, r.status);
		// No new login Activity was started and the 401 count stays at one, so the stored token
		// was sent on the first try.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, server.unauthorized.get());
		assertEquals(1, server.granted("authorization_code"));
	}

	@Test
	public void rejectedAccessTokenIsRefreshed() throws Exception {
		login(ITEMS);
		server.revokeAccessTokens();
		Recorder r = get(ITEMS).await();
		assertEquals(200, r.status);
		assertEquals(1, server.granted("refresh_token"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// the refreshed tokens are the stored ones now
		assertEquals(200, get(ITEMS).await().status);
		assertEquals(1, server.granted("refresh_token"));
	}

	@Test
	public void refusedRefreshFallsBackToTheAuthorizationCodeFlow() throws Exception {
		login(ITEMS);
		server.revokeAccessTokens();
		// With the refresh token refused as well, only a second authorization code login can end
		// the request, hence login instead of get.
		server.revokeRefreshTokens();
		Recorder r = login(ITEMS);
		assertEquals(200, r.status);
		assertEquals(2, server.granted("authorization_code"));
		assertEquals(0, server.granted("refresh_token"));
	}

	@Test
	public void twoLoginsAtOnceEachEndTheirOwnRequest() throws Exception {
		// Both logins are open before either is finished, and b is completed after a, so each code
		// must go to the flow that started its Activity.
		Recorder first = get(ITEMS);
		OAuth2AuthActivity a = nextLogin();
		Recorder second = get("/odata/applications/v1/app/Other");
		OAuth2AuthActivity b = nextLogin();
		assertTrue(reachRedirect(a));
		assertTrue(reachRedirect(b));
		assertEquals(200, first.await().status);
		assertEquals(200, second.await().status);
	}

	@Test
	public void tokenManagerReadsAndDeletesTheTokensTheFiltersSaved() throws Exception {
		// Built on the same storage and supports as the filters, so it sees the tokens they saved.
		OAuth2TokenManager tokens = new OAuth2TokenManager(storage, supports, Supportability.getInstance().getClientLogger(app, "test"));
		login(ITEMS);
		// The query is cleared by transformRequestUrlToStorageUrl, so this URL finds the entry
		// saved for ITEMS.
		OAuth2TokenWrapper saved = tokens.tokensForUrl(uri(ITEMS + "?$top=1")).get();
		assertTrue(saved.accessToken.startsWith("at-") && saved.refreshToken.startsWith("rt-"));
		assertTrue(tokens.deleteTokensForUrl(uri(ITEMS)).get());
		assertNull(tokens.tokensForUrl(uri(ITEMS)).get());

		// A second path gives a second entry, which removeAllTokens must clear as well.
		login("/odata/applications/v1/app/Other");
		assertNotNull(tokens.tokensForUrl(uri("/odata/applications/v1/app/Other")).get());
		assertTrue(tokens.removeAllTokens().get());
		assertNull(tokens.tokensForUrl(uri("/odata/applications/v1/app/Other")).get());
	}

	@Test
	public void loginGoesOnInTheScreenRecreatedForAConfigurationChange() throws Exception {
		Recorder r = get(ITEMS);
		ActivityController<OAuth2AuthActivity> screen = nextLoginScreen();
		// recreate rebuilds the Activity as for a configuration change, and screen.get() then
		// returns the new instance, which must still finish the login.
		screen.recreate();
		assertTrue(reachRedirect(screen.get()));
		assertEquals(Arrays.asList("response"), r.await().events);
	}

	@Test
	public void cancelledLoginEndsTheRequestAsUnauthorized() throws Exception {
		Recorder r = get(ITEMS);
		OAuth2AuthActivity a = nextLogin();
		// a redirect without a code is not the end of the login
		assertFalse(navigate(a, server.redirectUri() + "?error=access_denied"));
		assertFalse(a.isFinishing());
		// Backing out of the login is the cancel, and the response filter then ends the
		// conversation instead of passing the 401 on.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		r.await();
		assertEquals(Arrays.asList("cancelledByResponseFilter"), r.events);
		// No code was exchanged, since the login never completed.
		assertEquals(0, server.granted("authorization_code"));
	}

	@Test
	public void sapServerSupportMapsItsServerUrlToItsAuthorizationServer() throws Exception {
		// The arguments are the server URL, client id, a null, the scope and a null redirect URI;
		// acct-t2 maps to the authorization host oauthasservices-t2 on the same domain.
		SAPOAuth2ServerSupport s = new SAPOAuth2ServerSupport(Uri.parse("https://acct-t2.example.test/some/path"), "cid", null, "read", null);
		// The challenge response is not needed to build this config, so null is passed.
		OAuth2AuthCodeGrantConfig c = (OAuth2AuthCodeGrantConfig) s.configForChallenge(null).get();
		assertEquals("https://oauthasservices-t2.example.test/oauth2/api/v1/authorize", c.authorizationEndpoint.toString());
		assertEquals("https://oauthasservices-t2.example.test/oauth2/api/v1/token", c.tokenEndpoint.toString());
		// With no redirect URI given, the authorization server's origin is used.
		assertEquals("https://oauthasservices-t2.example.test", c.redirectUri.toString());
		// The query holds response_type, client_id, the encoded redirect_uri and scope in that
		// order; null passed to authorizationRequestUrl adds nothing further.
		assertEquals("https://oauthasservices-t2.example.test/oauth2/api/v1/authorize?response_type=code&client_id=cid"
				+ "&redirect_uri=https%3A%2F%2Foauthasservices-t2.example.test&scope=read", c.authorizationRequestUrl(null).toString());
		// A port on the server URL carries over to the authorization server, and a given redirect
		// URI replaces the default.
		OAuth2Config withPort = new SAPOAuth2ServerSupport(Uri.parse("https://acct-t2.example.test:8443"), "cid", null, null,
				Uri.parse("https://app.example.test/cb")).configForChallenge(null).get();
		assertEquals("https://oauthasservices-t2.example.test:8443/oauth2/api/v1/token", withPort.tokenEndpoint.toString());
		assertEquals("https://app.example.test/cb", ((OAuth2AuthCodeGrantConfig) withPort).redirectUri.toString());
	}

	@Test
	public void sapServerSupportWithAPortClaimsItsOwnUrlsAndKeepsThePortInStorageUrls() throws Exception {
		SAPOAuth2ServerSupport s = new SAPOAuth2ServerSupport(Uri.parse("https://dev-acme.cloud.example:8443"), "cid", null, null, null);
		Uri items = Uri.parse("https://dev-acme.cloud.example:8443/odata/applications/v1/myapp/Items");
		assertTrue(s.isSupportedEndpoint(items).get());
		// /odata/applications/v1/myapp/Items is stored as origin/myapp?client_id=cid, with the
		// 8443 port kept.
		assertEquals("https://dev-acme.cloud.example:8443/myapp?client_id=cid", s.transformRequestUrlToStorageUrl(items).toString());
	}

	// ---- rules and error paths

	@Test
	public void unknownCodeIsRefusedAndTheRequestEndsAsUnauthorized() throws Exception {
		Recorder r = get(ITEMS);
		assertTrue(navigate(nextLogin(), server.redirectUri() + "?code=forged"));
		r.await();
		assertEquals(Arrays.asList("cancelledByResponseFilter"), r.events);
		assertEquals(0, server.granted("authorization_code"));
		// The test expects storage keys of the form support class name, bar, URL; nothing is saved
		// under it after the refused exchange.
		assertNull(storage.tokensForKey(LoopbackSupport.class.getName() + "|" + uri(ITEMS)).get());
	}

	@Test
	public void errorFromAUrlNoSupportClaimsReachesTheCaller() throws Exception {
		// A support that claims only another host, with no config, and only a response filter on a
		// new manager.
		List<OAuth2ServerSupport> other = Collections.<OAuth2ServerSupport>singletonList(new LoopbackSupport(Uri.parse("http://other.example.test"), null));
		manager = new HttpConversationManager(app);
		manager.getResponseFilters().add(new OAuth2ResponseFilter(other, app, storage));
		Recorder r = get("/missing").await();
		// The 404 from an unclaimed URL reaches the caller as a plain response.
		assertEquals(Arrays.asList("response"), r.events);
		assertEquals(404, r.status);
	}

	@Test
	public void newTokensRefusedAtOnceEndTheRequestWithoutAnotherLogin() throws Exception {
		Recorder r = login("/locked/x");
		assertEquals(Arrays.asList("cancelledByResponseFilter"), r.events);
		// Two 401s and no further Activity: the filter ends the request instead of looping into
		// another login.
		assertEquals(2, server.unauthorized.get());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tokensAreKeptUnderTheRequestedUrlAcrossARedirect() throws Exception {
		String moved = "/moved" + ITEMS;
		assertEquals(200, login(moved).status);
		assertNotNull(new OAuth2TokenManager(storage, supports, Supportability.getInstance().getClientLogger(app, "test")).tokensForUrl(uri(moved)).get());
		assertEquals(200, get(moved).await().status);
		// Still one 401 in all, so the stored token was sent on the second request.
		assertEquals(1, server.unauthorized.get());
	}

	@Test
	public void registeredResolverReplacesTheLoginActivity() throws Exception {
		final List<String> asked = new ArrayList<String>();
		// The resolver records each authorize URL it is asked about and returns a strategy that
		// fetches it without following redirects. The strategy reports the code from the Location
		// header, or null on an IOException.
		OAuth2WebStrategyResolver resolver = new OAuth2WebStrategyResolver() {
			public OAuth2WebStrategy resolve(String authorizationRequestUrl) {
				asked.add(authorizationRequestUrl);
				return new OAuth2WebStrategy() {
					public void startOAuth2Authorization(Context context, OAuth2AuthCodeGrantConfig config, OAuth2AuthorizationCompleteCallback callback) {
						try {
							HttpURLConnection c = (HttpURLConnection) new URL(config.authorizationRequestUrl(null).toString()).openConnection();
							c.setInstanceFollowRedirects(false);
							callback.onComplete(Uri.parse(c.getHeaderField("Location")).getQueryParameter("code"));
						} catch (IOException e) {
							callback.onComplete(null);
						}
					}
				};
			}
		};
		// WebStrategies.inst is shared by all tests, so the resolver is removed in finally,
		// letting the other tests get the login Activity.
		WebStrategies.inst.registerResolver(resolver);
		try {
			assertEquals(200, get(ITEMS).await().status);
		} finally {
			WebStrategies.inst.removeResolver(resolver);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		// Exactly one URL was asked for, with no scope parameter because configure(null) set none.
		assertEquals(Arrays.asList(server.base() + "/oauth2/api/v1/authorize?response_type=code&client_id=" + CLIENT + "&redirect_uri="
				+ Uri.encode(server.redirectUri())), asked);
	}

	@Test
	public void tokenStorageSurvivesAParceledBundle() throws Exception {
		storage.saveTokens("k", new OAuth2TokenWrapper("a", "r"));
		Bundle out = new Bundle();
		storage.saveStorageToBundle(out, "tokens");
		// Writing the bundle to a Parcel and reading it back does the same round trip Android does
		// for saved state; setDataPosition(0) rewinds to the start before reading.
		Parcel p = Parcel.obtain();
		p.writeBundle(out);
		p.setDataPosition(0);
		Bundle in = p.readBundle(getClass().getClassLoader());
		p.recycle();
		OAuth2TokenWrapper back = InMemoryOAuth2TokenStorage.readStorageFromBundle(in, "tokens").tokensForKey("k").get();
		assertEquals("a", back.accessToken);
		assertEquals("r", back.refreshToken);
		// A bundle without the key yields null, not an empty storage.
		assertNull(InMemoryOAuth2TokenStorage.readStorageFromBundle(new Bundle(), "tokens"));
	}

	@Test
	public void sapServerSupportRules() throws Exception {
		SAPOAuth2ServerSupport s = new SAPOAuth2ServerSupport(Uri.parse("https://acct-t2.example.test"), "cid", null, null, null);
		// An explicit 443 still matches an https server URL with no port, while an http scheme or
		// another host does not.
		assertTrue(s.isSupportedEndpoint(Uri.parse("https://acct-t2.example.test:443/x")).get());
		assertFalse(s.isSupportedEndpoint(Uri.parse("http://acct-t2.example.test/x")).get());
		assertFalse(s.isSupportedEndpoint(Uri.parse("https://other-t2.example.test/x")).get());

		Map<String, List<String>> none = Collections.emptyMap();
		assertTrue(s.canRecognizeChallengeInResponse(response(401, none)));
		// A 400 counts as a challenge only with the X-SMP-AUTHENTICATION-STATUS header set to
		// 1000; a plain 400 or a 403 does not.
		assertTrue(s.canRecognizeChallengeInResponse(response(400, Collections.singletonMap("X-SMP-AUTHENTICATION-STATUS", Arrays.asList("1000")))));
		assertFalse(s.canRecognizeChallengeInResponse(response(400, none)));
		assertFalse(s.canRecognizeChallengeInResponse(response(403, none)));

		// An /odata/applications/v1/<app>/ path keeps the app segment, another path keeps its
		// first segment, each with client_id added, and a single-segment path is left unchanged.
		assertEquals("https://acct-t2.example.test/myapp?client_id=cid",
				s.transformRequestUrlToStorageUrl(Uri.parse("https://acct-t2.example.test/odata/applications/v1/myapp/Items")).toString());
		assertEquals("https://acct-t2.example.test/myconn?client_id=cid",
				s.transformRequestUrlToStorageUrl(Uri.parse("https://acct-t2.example.test/myconn/Items")).toString());
		assertEquals("https://acct-t2.example.test/ab", s.transformRequestUrlToStorageUrl(Uri.parse("https://acct-t2.example.test/ab")).toString());

		// The constructor throws IllegalArgumentException for localhost, an IP address, a first
		// label with no hyphen and one ending in a hyphen.
		for (String host : new String[] { "http://localhost:8080", "http://127.0.0.1", "https://acct.example.test", "https://acct-.example.test" }) {
			try {
				new SAPOAuth2ServerSupport(Uri.parse(host), "cid", null, null, null);
				fail(host);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
