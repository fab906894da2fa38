package com.sap.smp.client.mobileplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationControllerTest {

	/**
	 * Three auth entries, which the first test expects back in this order as a Saml2Config, an
	 * OAuth2Config and a GenericConfig for the unknown certificate type.
	 */
	private static final String CONFIG = "{\"host\":\"smp.example\",\"port\":\"8443\",\"protocol\":\"https\",\"relaypath\":\"relay\",\"farmid\":\"farm7\","
			+ "\"auth\":[{\"type\":\"saml2.web.post\",\"config\":{\"saml2.web.post.authchallengeheader.name\":\"x-login\","
			+ "\"saml2.web.post.finish.endpoint.uri\":\"/finish\",\"saml2.web.post.finish.endpoint.redirectparam\":\"to\"}},"
			+ "{\"type\":\"oauth2\",\"config\":{\"oauth2.authorizationEndpoint\":\"https://a.example/auth\",\"oauth2.clientID\":\"c1\","
			+ "\"oauth2.grantType\":\"authorization_code\",\"oauth2.scopes\":[\"s1\"],\"oauth2.tokenEndpoint\":\"https://a.example/token\"}},"
			+ "{\"type\":\"certificate.sdkprovider\",\"config\":{\"any\":\"thing\"}}]}";

	private DiscoveryServiceStandIn standIn;

	/**
	 * Fields are volatile because the callbacks run on another thread; onStartDownloading does not
	 * count down, so only a final outcome ends await.
	 */
	static class Result extends ConfigurationController.CompletionListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean started;
		volatile IConfigurationParameters params;
		volatile Throwable error;

		public void onStartDownloading() { started = true; }
		public void onSuccess(IConfigurationParameters p) { params = p; done.countDown(); }
		public void onError(Throwable ex) { error = ex; done.countDown(); }

		Result await() throws InterruptedException {
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void setUp() throws Exception {
		standIn = new DiscoveryServiceStandIn();
		standIn.start();
		// The key joins the app and its version, matching the "2.0" that lookUp passes.
		standIn.put("app1:2.0", "anna@domain-one.example", new JSONObject(CONFIG));
		// The property must be set before a controller is built, which lookUp does on each call.
		System.setProperty(ConfigurationController.SERVER_OVERRIDE_PROPERTY, standIn.baseUrl());
	}

	@After
	public void tearDown() {
		standIn.stop();
		System.clearProperty(ConfigurationController.SERVER_OVERRIDE_PROPERTY);
	}

	private Result lookUp(String email, String app) throws InterruptedException {
		Result r = new Result();
		// A new controller per lookup, so no state is carried from one lookup to the next.
		new ConfigurationController(RuntimeEnvironment.getApplication()).getConfigurationParameters(email, app, "2.0", r);
		return r.await();
	}

	@Test
	public void knownAddressGivesTheConfiguration() throws Exception {
		Result r = lookUp("anna@domain-one.example", "app1");
		assertTrue(r.started);
		IValidConfigurationParameters p = (IValidConfigurationParameters) r.params;
		assertEquals("smp.example 8443 https relay farm7", p.getHost() + " " + p.getPort() + " " + p.getProtocol() + " " + p.getRelayPath() + " " + p.getFarmId());
		List<AuthConfig> auth = p.getAuthConfigs();
		assertEquals(3, auth.size());
		Saml2Config saml = (Saml2Config) auth.get(0);
		assertEquals("x-login /finish to", saml.getAuthHeaderName() + " " + saml.getFinishEndpointUri() + " " + saml.getFinishEndpointRedirectParam());
		assertTrue(auth.get(1) instanceof OAuth2Config);
		assertEquals("certificate.sdkprovider", ((GenericConfig) auth.get(2)).getAuthType());

		// auth configs with keys the parser doesn't know come back as they are
		standIn.put("app3:2.0", "anna@domain-one.example", new JSONObject("{\"host\":\"h\",\"auth\":["
				+ "{\"type\":\"saml2.web.post\",\"config\":{\"saml2.web.post.finish.endpoint.uri\":\"/f\",\"saml2.web.post.timeout\":\"30\"}},"
				+ "{\"type\":\"oauth2\",\"config\":{\"oauth2.clientID\":\"c1\",\"oauth2.redirectURI\":\"https://a.example/cb\"}}]}"));
		// Both entries carry a key the parser doesn't know, so both come back as GenericConfig,
		// even the oauth2 and saml2 types.
		p = (IValidConfigurationParameters) lookUp("anna@domain-one.example", "app3").params;
		assertEquals("h", p.getHost());
		assertEquals("saml2.web.post", ((GenericConfig) p.getAuthConfigs().get(0)).getAuthType());
		assertEquals("oauth2", ((GenericConfig) p.getAuthConfigs().get(1)).getAuthType());
	}

	@Test
	public void unknownAddressOrAppGivesTheServersError() throws Exception {
		// A server-side refusal arrives through onSuccess as IInvalidConfigurationParameters, not
		// through onError.
		IInvalidConfigurationParameters p = (IInvalidConfigurationParameters) lookUp("bob@domain-one.example", "app1").params;
		assertEquals("EMAIL_NOT_FOUND", p.getCode());
		assertEquals("No configuration for bob@domain-one.example", p.getMessage());
		assertEquals("en", p.getLang());
		// An unknown app for a known address gives CONF_NOT_FOUND, while an unknown address gives
		// EMAIL_NOT_FOUND.
		assertEquals("CONF_NOT_FOUND", ((IInvalidConfigurationParameters) lookUp("anna@domain-one.example", "other").params).getCode());
	}

	@Test
	public void incompleteAuthEntryOrNoServerIsAnError() throws Exception {
		// A saml2 entry with only the finish URI among its keys ends in onError, while app3's
		// entry, which adds an unknown key, came back generic.
		standIn.put("app2:2.0", "anna@domain-one.example", new JSONObject(
				"{\"host\":\"h\",\"auth\":[{\"type\":\"saml2.web.post\",\"config\":{\"saml2.web.post.finish.endpoint.uri\":\"/f\"}}]}"));
		assertTrue(lookUp("anna@domain-one.example", "app2").error != null);
		standIn.stop();
		assertTrue(lookUp("anna@domain-one.example", "app1").error instanceof IOException);
		standIn.start();
	}

	/**
	 * Answers the next dialog on the current thread's loop: cancels it, or enters the address.
	 */
	private static void answerDialog(final String email) {
		// The runnable runs only when this thread's loop next turns, which is inside the nested
		// loop that holds the call showing the dialog, so the dialog exists by then.
		new Handler(Looper.myLooper()).post(new Runnable() {
			public void run() {
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				assertEquals("Find your server configuration", shadowOf(dialog).getTitle().toString());
				if (email == null) {
					// Cancelling the dialog makes the lookup fail with InvalidParameterException
					// and no parameters.
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				} else {
					((EditText) shadowOf(dialog).getView()).setText(email);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
		});
	}

	/**
	 * The nested loops end by an exception, which Robolectric's main looper takes for a crash, so a
	 * thread of its own with a looper plays the UI thread; UIBlocker binds to it, and Robolectric is
	 * told to let that thread's looper go on after the exception.
	 */
	@Test
	public void dialogAndBlockerHoldTheUiThread() throws Throwable {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clears the UIBlocker singleton through reflection, so getInstance on the new thread
		// creates one bound to that thread's looper.
		java.lang.reflect.Field single = UIBlocker.class.getDeclaredField("uiBlocker");
		single.setAccessible(true);
		single.set(null, null);
		final Throwable[] failure = new Throwable[1];
		Thread ui = new Thread(new Runnable() {
			public void run() {
				try {
					// The looper must exist before UIBlocker.getInstance and before the handlers
					// below use Looper.myLooper.
					Looper.prepare();
					UIBlocker.getInstance();
					answerDialog(null);
					Result r = new Result();
					new ConfigurationController(activity).getConfigurationParameters(activity, "app1", "2.0", r);
					assertTrue(r.await().error instanceof InvalidParameterException);
					assertNull(r.params);

					answerDialog("anna@domain-one.example");
					r = new Result();
					new ConfigurationController(activity).getConfigurationParameters(activity, "app1", "2.0", r);
					assertEquals("smp.example", ((IValidConfigurationParameters) r.await().params).getHost());

					final boolean[] ran = new boolean[2];
					Handler handler = new Handler(Looper.myLooper());
					// The first runnable unblocks from inside the nested loop, so block returns
					// after it has run, while the one delayed 60 seconds has not.
					handler.post(new Runnable() {
						public void run() {
							ran[0] = true;
							UIBlocker.getInstance().unblock();
						}
					});
					handler.postDelayed(new Runnable() {
						public void run() {
							ran[1] = true;
						}
					}, 60000);
					UIBlocker.getInstance().block();
					assertTrue(ran[0]);
					assertTrue(!ran[1]);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		// Set before the thread starts and reset in finally, so only this test lets the looper
		// thread go on after the exception that ends each nested loop.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		try {
			ui.start();
			// Waits at most 30 seconds; the isAlive check below fails the test if the thread is
			// still blocked.
			ui.join(30000);
		} finally {
			ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
		}
		// Rethrows on the test thread what the looper thread caught, since assertion failures
		// there would otherwise go unreported.
		if (failure[0] != null)
			throw failure[0];
		assertTrue(!ui.isAlive());
	}
}
