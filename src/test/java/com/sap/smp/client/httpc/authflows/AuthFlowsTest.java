package com.sap.smp.client.httpc.authflows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpConversationTest;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.SupportabilityUploaderImpl;
import com.sap.smp.client.httpc.authflows.webstrategies.DefaultSAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategyResolver;
import com.sap.smp.client.httpc.authflows.webstrategies.DefaultOTPWebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthActivity;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategyResolver;
import com.sap.smp.client.httpc.authflows.webstrategies.WebCertificateRequestHandlerHolder;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.utils.SynchronousExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthFlowsTest {

	private static final String CHALLENGE_HEADER = "x-saml-challenge";
	private HttpServer server;
	private Application app;
	private final List<String> uploads = new ArrayList<String>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/basic", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// user "alice", password "s3cret"
				if ("Basic YWxpY2U6czNjcmV0".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					HttpConversationTest.send(ex, 200, "text/plain", "welcome " + HttpConversationTest.read(ex.getRequestBody()));
				} else {
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
					HttpConversationTest.send(ex, 401, "text/plain", "who are you");
				}
			}
		});
		server.createContext("/saml", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				if (cookie != null && cookie.contains("SESSION=ok")) {
					HttpConversationTest.send(ex, 200, "text/plain", "inside");
				} else {
					ex.getResponseHeaders().add(CHALLENGE_HEADER, "login-request");
					HttpConversationTest.send(ex, 200, "text/html", "<html>login</html>");
				}
			}
		});
		server.createContext("/clientlogs", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				uploads.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + HttpConversationTest.read(ex.getRequestBody()));
				HttpConversationTest.send(ex, 201, null, "");
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void basicChallengeIsAnswered() throws IOException {
		final List<String> asked = new ArrayList<String>();
		HttpConversationManager manager = new HttpConversationManager(app);
		manager.setExecutor(SynchronousExecutor.inst);
		new CommonAuthFlowsConfigurator(app).supportBasicAuthUsing(new UsernamePasswordProvider() {
			public Object onCredentialsNeededUpfront(ISendEvent event) {
				asked.add("upfront");
				return null;
			}

			public Object onCredentialsNeededForChallenge(IReceiveEvent event) {
				asked.add("challenge " + event.getResponseStatusCode());
				return new UsernamePasswordToken("alice", asked.size() < 3 ? "wrong" : "s3cret");
			}
		}).configure(manager);
		HttpConversationTest.Recorder r = new HttpConversationTest.Recorder();
		manager.create(new URL(base() + "/basic")).setMethod(HttpMethod.POST).setRequestListener(new IRequestListener() {
			public Object onRequestHeaderSending(ISendEvent event) {
				return null;
			}

			public Object onRequestBodySending(ITransmitEvent event) throws IOException {
				event.getWriter().write("bob");
				return null;
			}
		}).setFlowListener(r).setResponseListener(r).start();
		assertEquals(200, r.status);
		// The body goes out again with each restart.
		assertEquals("welcome bob", r.body);
		// Wrong credentials are challenged again; the provider is asked upfront only once.
		assertEquals(Arrays.asList("upfront", "challenge 401", "challenge 401"), asked);
		assertEquals(Arrays.asList("response", "completion"), r.events);
	}

	@Test
	public void saml2ChallengeOpensTheFinishEndpointAndRestartsWithItsCookies() throws Exception {
		final String finish = base() + "/finish";
		HttpConversationManager manager = new HttpConversationManager(app);
		new CommonAuthFlowsConfigurator(app).supportSaml2AuthUsing(new SAML2ConfigProvider() {
			public String getAuthChallengeHeaderName() {
				return CHALLENGE_HEADER;
			}

			public String getFinishEndpointURL() {
				return finish;
			}

			public String getFinishEndpointParameterName() {
				return "finishEndpointParam";
			}
		}).configure(manager);
		HttpConversationTest.Recorder r = new HttpConversationTest.Recorder();
		manager.create(new URL(base() + "/saml")).setFlowListener(r).setResponseListener(r).start();

		Intent started = null;
		for (int i = 0; i < 300 && started == null; i++) {
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(SAML2AuthActivity.class.getName(), started.getComponent().getClassName());
		SAML2AuthActivity activity = Robolectric.buildActivity(SAML2AuthActivity.class, started).create().get();
		WebView webView = findWebView(activity);
		assertEquals(finish, shadowOf(webView).getLastLoadedUrl());
		// The identity provider's pages end at the finish endpoint, leaving the session cookie.
		CookieManager.getInstance().setCookie(base(), "SESSION=ok");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, finish);

		assertTrue(r.done.await(15, TimeUnit.SECONDS));
		assertEquals("inside", r.body);
		assertTrue(activity.isFinishing());
	}

	private static WebView findWebView(SAML2AuthActivity activity) {
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	@Test
	public void leavingTheSaml2PageCancelsTheConversation() throws Exception {
		final boolean[] outcome = new boolean[] { true };
		DefaultSAML2WebStrategy.inst.startSAML2Authentication(app, base() + "/finish", new SAML2AuthenticationCompleteCallback() {
			public void onComplete(boolean success) {
				outcome[0] = success;
			}
		});
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<SAML2AuthActivity> screen = Robolectric.buildActivity(SAML2AuthActivity.class, started).create();
		// turning the device recreates the page, and the sign-in goes on there
		screen.recreate();
		assertEquals(true, outcome[0]);
		screen.destroy();
		assertEquals(false, outcome[0]);
	}

	@Test
	public void webStrategiesResolveThroughRegisteredResolvers() {
		final SAML2WebStrategy custom = new SAML2WebStrategy() {
			public void startSAML2Authentication(Context context, String url, SAML2AuthenticationCompleteCallback callback) {
			}
		};
		SAML2WebStrategyResolver resolver = new SAML2WebStrategyResolver() {
			public SAML2WebStrategy resolve(String finishEndpoint, String param) {
				return finishEndpoint.startsWith("https://idp.example/") ? custom : null;
			}
		};
		WebStrategies.inst.registerResolver(resolver);
		try {
			assertSame(custom, WebStrategies.inst.resolve("https://idp.example/finish", "p"));
			assertSame(DefaultSAML2WebStrategy.inst, WebStrategies.inst.resolve("https://other.example/finish", "p"));
		} finally {
			WebStrategies.inst.removeResolver(resolver);
		}
		assertSame(DefaultSAML2WebStrategy.inst, WebStrategies.inst.resolve("https://idp.example/finish", "p"));
		assertSame(DefaultOTPWebStrategy.inst, WebStrategies.inst.resolve("a", "b", "c"));
		try {
			WebStrategies.inst.registerResolver((OTPWebStrategyResolver) WebStrategies.inst);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void certificateHandlersArePulledOnceByTheirKey() {
		WebCertificateRequestHandler handler = new WebCertificateRequestHandler() {
		};
		int id = WebCertificateRequestHandlerHolder.inst.storeHandler(handler);
		assertTrue(id != WebCertificateRequestHandlerHolder.inst.storeHandler(handler));
		assertSame(handler, WebCertificateRequestHandlerHolder.inst.pullHandler(id));
		assertNull(WebCertificateRequestHandlerHolder.inst.pullHandler(id));
	}

	@Test
	public void portInvariantUrls() {
		assertEquals("https://h.example/a?b=1", AuthFlowsUtils.makePortInvariantUrl("https://h.example:443/a?b=1"));
		assertEquals("http://h.example/a", AuthFlowsUtils.makePortInvariantUrl("http://h.example:80/a"));
		assertEquals("http://h.example:443/a", AuthFlowsUtils.makePortInvariantUrl("http://h.example:443/a"));
		assertNull(AuthFlowsUtils.makePortInvariantUrl(null));
	}

	@Test
	public void uploaderPostsTheLogs() throws IOException {
		HttpConversationManager manager = new HttpConversationManager(app);
		String base = base();
		SupportabilityUploaderImpl uploader = new SupportabilityUploaderImpl(manager.create(new URL(base() + "/clientlogs")), app);
		assertEquals(201, uploader.sendData("entry one".getBytes("UTF-8"), "text/plain"));
		assertEquals(Arrays.asList("text/plain entry one"), uploads);
		server.stop(0);
		try {
			new SupportabilityUploaderImpl(manager.create(new URL(base + "/clientlogs")), app).sendData(new byte[1], "text/plain");
			fail();
		} catch (IOException expected) {
		}
	}
}
