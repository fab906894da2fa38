/*
 * Drives the logon screens under Robolectric against a RegistrationServer on the loopback address.
 * HostActivity shows the view returned by LogonUIFacade.logon. Tests type into its fields by
 * resource name, press action bar items by id and read outcomes as "success:message" strings from
 * the Listener's queues. The core and the manager are singletons, so setUp rewires them into one
 * object and clears settings earlier tests may have left. waitFor idles the main looper until a
 * condition holds, so that work the screens hand to other threads can post back; register() is the
 * shared path that ends logged on with PASSCODE.
 */
package com.sap.maf.tools.logon.logonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.RegistrationServer;
import com.sap.maf.tools.logon.logonui.api.LogonListener;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpConversationTest;
import com.sap.smp.client.mobileplace.DiscoveryServiceStandIn;
import com.sap.smp.client.mobileplace.UIBlocker;

@RunWith(RobolectricTestRunner.class)
public class LogonUITest {

	static final String APP = "com.example.logonapp";
	static final String USER = "anna";
	static final String PASSWORD = "Secret-pw1";
	static final String PASSCODE = "Passcode123";

	/** The app's part: starts the logon in its Activity and shows the logon view. */
	public static class HostActivity extends Activity {
		/**
		 * Static because Robolectric creates the activity itself; setUp assigns it before any
		 * start().
		 */
		static LogonListener listener;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The facade is a singleton, so every new HostActivity inits it again with the current
			// listener before taking its logon view.
			LogonUIFacade.getInstance().init(listener, this, APP);
			setContentView(LogonUIFacade.getInstance().logon());
		}
	}

	/** Records what reaches the app. */
	static class Listener implements LogonListener {
		/**
		 * onLogonFinished adds "loggedOn:message", e.g. "true:" for a logon with an empty message
		 * or "false:Logon canceled!".
		 */
		final BlockingQueue<String> finished = new LinkedBlockingQueue<String>();
		/**
		 * Passcode changes are recorded in the same "success:message" form.
		 */
		final BlockingQueue<String> passcodeChanged = new LinkedBlockingQueue<String>();
		volatile int deleted;

		public void onLogonFinished(String errorMessage, boolean isUserLoggedOn, LogonContext logonContext) {
			finished.add(isUserLoggedOn + ":" + errorMessage);
		}

		public void onSecureStorePasswordChanged(boolean success, String errorMessage) {
			passcodeChanged.add(success + ":" + errorMessage);
		}

		public void onBackendPasswordChanged(boolean success) {
		}

		public void onUserDeleted() {
			deleted++;
		}

		public void onApplicationSettingsUpdated() {
		}

		public void registrationInfo() {
		}

		public void objectFromSecureStoreForKey() {
		}

		public void onRefreshCertificate(boolean success, String errorMessage) {
		}
	}

	private RegistrationServer server;
	private final Listener listener = new Listener();
	private Activity activity;
	private View root;

	@Before
	public void setUp() throws Exception {
		server = new RegistrationServer("");
		server.addUser(USER, PASSWORD);
		// With a minimum of 8, "short1" (6 characters) is refused and PASSCODE (11 characters) is
		// accepted.
		server.settings.put("PasscodeMinLength", 8);
		HostActivity.listener = listener;
		// the core and the manager are singletons that other tests may have made again or rewired
		Field core = LogonCore.class.getDeclaredField("instance");
		core.setAccessible(true);
		Field managerCore = LogonManager.class.getDeclaredField("lgCore");
		managerCore.setAccessible(true);
		// Sets the core singleton to the core the manager holds, so the facade, the manager and
		// LogonCore.getInstance() all act on one object.
		core.set(null, managerCore.get(LogonManager.getInstance()));
		// The manager takes the core's reports again, since LogonCoreTest attaches its own
		// listener.
		LogonCore.getInstance().setLogonCoreListener(LogonManager.getInstance());
		// Clears auth configs and the facade's configuration left by earlier tests.
		LogonManager.getInstance().setAuthConfigs(null);
		Field config = LogonUIFacade.class.getDeclaredField("manConfig");
		config.setAccessible(true);
		config.set(LogonUIFacade.getInstance(), null);
		// Discovery is off by default; the discovery test removes this key to turn it back on.
		prefs().edit().putBoolean(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_MOBILEPLACE.toString(), false).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Each round idles the main looper so posted UI work runs, then sleeps 10 ms so other
		// threads can progress; after 15 s the assertion fails with "timed out".
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static String next(final BlockingQueue<String> queue) throws Exception {
		// A one-element array lets the anonymous Callable hand the polled value out.
		final String[] result = new String[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				result[0] = queue.poll();
				return result[0] != null;
			}
		});
		return result[0];
	}

	Activity start() {
		// setup() takes the activity through create, start and resume; views are then looked up
		// under the window's decor view.
		ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class).setup();
		activity = c.get();
		root = activity.getWindow().getDecorView();
		return activity;
	}

	<T extends View> T view(String name) {
		// Resolves the id from its resource name in the activity's package; the cast to T is
		// unchecked.
		return (T) root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	boolean shown(String name) {
		// isShown is true only when the view and all its ancestors are visible, so it tells which
		// screen is up.
		return view(name).isShown();
	}

	void type(String name, String text) {
		EditText edit = view(name);
		edit.requestFocus();
		edit.setText(text);
	}

	/** Presses the action bar's button of the given item id. */
	void press(final int itemId) throws Exception {
		// Waits until the action bar item exists, since the screens may add it later, then clicks
		// it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(itemId) != null;
			}
		});
		activity.findViewById(itemId).performClick();
	}

	String error(String name) {
		CharSequence e = ((EditText) view(name)).getError();
		return e == null ? null : e.toString();
	}

	void fillRegistration(String port) {
		// Moves from the splash screen to the login screen and fills in server, port and backend
		// credentials; the port is a parameter so the validation test can enter bad values.
		view("splash_screen_button_login").performClick();
		((android.widget.CheckBox) view("maf_login_screen_toggle_protocol")).setChecked(true);
		type("maf_login_screen_edit_supserverurl", "127.0.0.1");
		type("maf_login_screen_edit_supserverport", port);
		type("maf_login_screen_edit_epuser", USER);
		type("maf_login_screen_edit_eppassword", PASSWORD);
	}

	void setPasscode(String passcode) throws Exception {
		type("maf_login_screen_edit_vaultpassword", passcode);
		type("maf_login_screen_confirm_vaultpassword", passcode);
		// In these tests, 1001 confirms the passcode, 1000 submits the registration fields and
		// 1002 submits the unlock passcode.
		press(1001);
	}

	/** Registers through the screens and sets the passcode; ends logged on. */
	void register() throws Exception {
		start();
		fillRegistration(String.valueOf(server.getPort()));
		press(1000);
		// Registration is done once the passcode field shows; the logon reports finished only
		// after the passcode is set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown("maf_login_screen_edit_vaultpassword");
			}
		});
		setPasscode(PASSCODE);
		assertEquals("true:", next(listener.finished));
	}

	@Test
	public void registerFromTheSplashScreenThenSetAPasscodeThatMeetsThePolicy() throws Exception {
		start();
		// A fresh start shows the splash screen, not the login screen.
		assertTrue(shown("maf_splash_screen"));
		assertFalse(shown("maf_login_screen"));
		fillRegistration(String.valueOf(server.getPort()));
		assertTrue(shown("maf_login_screen_layout_server"));
		press(1000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown("maf_login_screen_edit_vaultpassword");
			}
		});
		// By the time the passcode field shows, the core is registered and the server holds one
		// connection.
		assertTrue(LogonCore.getInstance().isRegistered());
		assertEquals(1, server.connections.size());

		// A 6-character passcode fails the minimum of 8 with a field error, and nothing is
		// reported to the app.
		setPasscode("short1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "The passcode is too short".equals(error("maf_login_screen_edit_vaultpassword"));
			}
		});
		assertTrue(listener.finished.isEmpty());
		setPasscode(PASSCODE);
		assertEquals("true:", next(listener.finished));
		assertTrue(LogonCore.getInstance().isStoreOpen());
		// The backend user was kept in the secure store under VK_ENDPOINT_USER.
		assertEquals(USER, LogonUIFacade.getInstance().getObjectFromSecureStoreFromKey("VK_ENDPOINT_USER"));
	}

	@Test
	public void wrongPasswordIsReportedWithTheServersCode() throws Exception {
		start();
		fillRegistration(String.valueOf(server.getPort()));
		type("maf_login_screen_edit_eppassword", "wrong");
		press(1000);
		// The server's refusal reaches the app as this message.
		assertEquals("false:Http error: Unauthorized!", next(listener.finished));
		assertFalse(LogonCore.getInstance().isRegistered());
	}

	@Test
	public void imoChannelWithoutItsLibraryIsReportedToTheApp() throws Exception {
		start();
		// With IMO as the preferred channel, registration needs a library that isn't on the class
		// path, so it fails and no connection is registered.
		LogonManager.getInstance().setLogonSharedPreference(activity,
				LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PREFERRED_CHANNEL, "IMO");
		fillRegistration(String.valueOf(server.getPort()));
		press(1000);
		assertEquals("false:IMO library isn't found!", next(listener.finished));
		assertTrue(server.connections.isEmpty());
	}

	@Test
	public void gatewayOnlyLogsOnToTheGatewayWithoutRegisteringAConnection() throws Exception {
		start();
		fillRegistration(String.valueOf(server.getPort()));
		((android.widget.CheckBox) view("maf_login_screen_toggle_gwonly")).setChecked(true);
		type("maf_login_screen_edit_gatewayclient", "100");
		type("maf_login_screen_edit_pingpath", RegistrationServer.PING_PATH);
		// A wrong password fails first with the same message as registration; the retry on the
		// same screen then succeeds.
		type("maf_login_screen_edit_eppassword", "wrong");
		press(1000);
		assertEquals("false:Http error: Unauthorized!", next(listener.finished));
		type("maf_login_screen_edit_eppassword", PASSWORD);
		press(1000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown("maf_login_screen_edit_vaultpassword");
			}
		});
		setPasscode(PASSCODE);
		assertEquals("true:", next(listener.finished));
		assertTrue(server.connections.isEmpty());
		// The server recorded one ping: the ping path with sap-client=100 appended.
		assertEquals(Arrays.asList(RegistrationServer.PING_PATH + "?sap-client=100"), server.pings);
		// This mode has no connection id, yet the user is still stored.
		assertNull(LogonCore.getInstance().getLogonContext().getConnId());
		assertEquals(USER, LogonUIFacade.getInstance().getObjectFromSecureStoreFromKey("VK_ENDPOINT_USER"));
	}

	@Test
	public void emptyMandatoryFieldAndPortThatIsNoNumberAreRefusedWithTheirMessages() throws Exception {
		start();
		fillRegistration("");
		press(1000);
		// An empty port fails the mandatory check.
		assertEquals("This field is mandatory", error("maf_login_screen_edit_supserverport"));
		// 65536 is one past the largest port, 65535, and is refused as invalid data.
		type("maf_login_screen_edit_supserverport", "65536");
		press(1000);
		assertEquals("Invalid input data", error("maf_login_screen_edit_supserverport"));
		// "80a" isn't a number, and a URL suffix with a space is invalid; both errors are set by a
		// single press.
		type("maf_login_screen_edit_supserverport", "80a");
		type("maf_login_screen_edit_urlsuffix", "a b");
		press(1000);
		assertEquals("This field must be a number", error("maf_login_screen_edit_supserverport"));
		assertEquals("Invalid input data", error("maf_login_screen_edit_urlsuffix"));
		assertFalse(LogonCore.getInstance().isRegistered());
		assertTrue(server.connections.isEmpty());

		// shown again, the screen marks the fields still invalid
		((EditText) view("maf_login_screen_edit_supserverport")).setError(null);
		LogonUIFacade.getInstance().showSplashScreen(false);
		assertEquals("This field must be a number", error("maf_login_screen_edit_supserverport"));
	}

	@Test
	public void restartShowsTheUnlockScreenThatRefusesAWrongPasscode() throws Exception {
		register();
		// The next start() builds a new activity against the same registered core, now with a
		// locked store.
		LogonUIFacade.getInstance().lockSecureStore();
		assertFalse(LogonCore.getInstance().isStoreOpen());

		start();
		// A registered app with a locked store skips the splash screen and asks only for the
		// passcode, without a confirmation field.
		assertFalse(shown("maf_splash_screen"));
		assertTrue(shown("maf_login_screen_edit_vaultpassword"));
		assertFalse(shown("maf_login_screen_confirm_vaultpassword"));
		type("maf_login_screen_edit_vaultpassword", "Wrong12345");
		press(1002);
		// A wrong passcode is reported to the app as a failed logon, the store stays locked, and
		// the screen takes a second try.
		assertEquals("false:Registration failed! - Invalid vault password", next(listener.finished));
		assertFalse(LogonCore.getInstance().isStoreOpen());

		type("maf_login_screen_edit_vaultpassword", PASSCODE);
		press(1002);
		assertEquals("true:", next(listener.finished));
		assertTrue(LogonCore.getInstance().isStoreOpen());
	}

	@Test
	public void passcodeChangeRegistrationInfoAndAppSettings() throws Exception {
		register();
		// The dialog's view holds three fields in order: current passcode, new passcode and its
		// confirmation.
		LogonUIFacade.getInstance().changeSecureStorePassword(activity, true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(PASSCODE);
		((EditText) fields.getChildAt(1)).setText("NewPasscode9");
		((EditText) fields.getChildAt(2)).setText("NewPasscode9");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("true:App Passcode change failed", next(listener.passcodeChanged));
		// Locking and unlocking with the new passcode shows that the change took effect.
		LogonCore.getInstance().lockStore();
		LogonCore.getInstance().unlockStore("NewPasscode9");
		assertTrue(LogonCore.getInstance().isStoreOpen());

		ViewGroup info = (ViewGroup) LogonUIFacade.getInstance().getRegistrationInfo(activity);
		String text = "";
		// Each child of the info view is one TextView line; joined with newlines, the lines are
		// searched as "Label: value".
		for (int i = 0; i < info.getChildCount(); i++) {
			text += ((TextView) info.getChildAt(i)).getText() + "\n";
		}
		assertTrue(text, text.contains("Server: 127.0.0.1\n") && text.contains("Protocol: http\n")
				&& text.contains("User: " + USER + "\n"));

		// Sets the minimum to 10 both in the global settings and on the one registered connection.
		server.settings.put("PasscodeMinLength", 10);
		server.connections.values().iterator().next().put("PasscodeMinLength", 10);
		LogonUIFacade.getInstance().downloadAppSettings();
		// The downloaded value ends up in the core's password policy.
		assertEquals(10, LogonCore.getInstance().getAppSettings().getPasswordPolicy().getMinLength());
	}

	@Test
	public void deleteUserForgetsTheRegistrationOnTheServer() throws Exception {
		register();
		assertEquals(1, server.connections.size());
		LogonUIFacade.getInstance().deleteUser();
		// onUserDeleted has already been called when deleteUser returns, while the removal on the
		// server is waited for.
		assertEquals(1, listener.deleted);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.connections.isEmpty();
			}
		});
		assertFalse(LogonCore.getInstance().isRegistered());
		assertFalse(LogonCore.getInstance().isStoreAvailable());
	}

	@Test
	public void configuratorAnswersABasicChallengeWithTheRegisteredUser() throws Exception {
		register();
		String id = LogonCore.getInstance().getLogonContext().getConnId();
		HttpConversationManager manager = new HttpConversationManager(activity);
		// The facade's configurator sets up the conversation manager to answer the server's
		// challenge with the registered user.
		LogonUIFacade.getInstance().getLogonConfigurator(activity).configure(manager);
		HttpConversationTest.Recorder r = new HttpConversationTest.Recorder();
		// Requests the server's record of this connection; a 200 whose body contains the id shows
		// the challenge was answered.
		manager.create(new URL("http://127.0.0.1:" + server.getPort() + "/odata/applications/v1/" + APP
				+ "/Connections('" + id + "')")).setFlowListener(r).setResponseListener(r).start();
		assertTrue(r.done.await(10, TimeUnit.SECONDS));
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains(id));
	}

	@Test
	public void sampleDataStartsTheDemoModeAndBackCancelsTheLogon() throws Exception {
		start();
		// The sample data button ends the logon at once with "Demo mode!".
		view("splash_screen_button_sample_data").performClick();
		assertEquals("false:Demo mode!", next(listener.finished));
		// The first child of the login screen's action bar acts as back and cancels the logon.
		view("splash_screen_button_login").performClick();
		((ViewGroup) view("maf_login_screen_actionbar")).getChildAt(0).performClick();
		assertEquals("false:Logon canceled!", next(listener.finished));
		assertFalse(LogonCore.getInstance().isRegistered());
	}

	@Test
	public void registerAgainFromTheUnlockScreenDeletesTheRegistration() throws Exception {
		register();
		LogonUIFacade.getInstance().lockSecureStore();
		start();
		// Re-registering from the unlock screen asks for confirmation; the positive button removes
		// the registration and the store and reports a canceled logon.
		view("maf_login_screen_button_reregister").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("false:Logon canceled!", next(listener.finished));
		assertFalse(LogonCore.getInstance().isRegistered());
		assertFalse(LogonCore.getInstance().isStoreAvailable());
	}

	@Test
	public void passcodeChangeWithAWrongPasscodeFailsAndKeepsTheOldOne() throws Exception {
		register();
		LogonUIFacade.getInstance().lockSecureStore();
		// The change is started while the store is locked.
		LogonUIFacade.getInstance().changeSecureStorePassword(activity, true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("Wrong12345");
		((EditText) fields.getChildAt(1)).setText("NewPasscode9");
		((EditText) fields.getChildAt(2)).setText("NewPasscode9");
		// With a wrong current passcode the change is refused, and the old passcode still unlocks
		// the store.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("false:Invalid credentials for App Passcode change", next(listener.passcodeChanged));
		assertTrue(LogonUIFacade.getInstance().isPasscodeSet());
		LogonCore.getInstance().unlockStore(PASSCODE);
		assertTrue(LogonCore.getInstance().isStoreOpen());
	}

	@Test
	public void passcodeTurnedOffOnTheManagementScreenLogsOnWithoutUnlocking() throws Exception {
		register();
		LogonUIFacade.getInstance().showPasscodeChangeScreen(activity);
		// The management screen shows the change button while a passcode is set.
		assertTrue(shown("maf_login_screen_button_change_passcode"));
		// Turning the passcode off asks only for the current one; the second field isn't visible.
		view("maf_login_screen_toggle_passcode").performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		assertFalse(fields.getChildAt(1).getVisibility() == View.VISIBLE);
		((EditText) fields.getChildAt(0)).setText(PASSCODE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(listener.passcodeChanged).startsWith("true:"));
		assertFalse(LogonUIFacade.getInstance().isPasscodeSet());
		assertFalse(shown("maf_login_screen_button_change_passcode"));

		// Without a passcode, the restart logs on and opens the store with no input.
		LogonUIFacade.getInstance().lockSecureStore();
		start();
		assertEquals("true:", next(listener.finished));
		assertTrue(LogonCore.getInstance().isStoreOpen());
	}

	/**
	 * The discovery's dialog and wait run nested loops of the UI thread that end by an exception,
	 * which Robolectric's main looper takes for a crash; so the logon view is shown in a window of
	 * a thread of its own with a looper, which plays the UI thread.
	 */
	@Test
	public void discoveryAsksAgainAfterAnUnknownAddressAndTakesTheRightOne() throws Throwable {
		// Removing the key turns discovery on again after setUp turned it off.
		prefs().edit().remove(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_MOBILEPLACE.toString()).commit();
		final DiscoveryServiceStandIn discovery = new DiscoveryServiceStandIn();
		// it answers after the view has put up its wait, as a distant server does
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request waits 1.5 s before the discovery handler answers; an interrupt sets the
		// thread's flag again and still answers.
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				discovery.handle(exchange);
			}
		});
		slow.start();
		// Only anna@domain-one.example is known for this app id and version; its entry points at
		// the registration server over http.
		discovery.put(APP + ":1.0", "anna@domain-one.example", new org.json.JSONObject("{\"host\":\"127.0.0.1\",\"port\":\""
				+ server.getPort() + "\",\"protocol\":\"http\"}"));
		// Points discovery at the slow server; the property is cleared in the finally block.
		System.setProperty("com.sap.smp.client.mobileplace.server", "http://127.0.0.1:" + slow.getAddress().getPort());
		Field blocker = UIBlocker.class.getDeclaredField("uiBlocker");
		blocker.setAccessible(true);
		// Nulls the UIBlocker singleton so that getInstance on the ui thread makes a new one
		// there.
		blocker.set(null, null);
		// The activity is only created; its logon view is taken out of the content and shown in a
		// Dialog on the ui thread.
		activity = Robolectric.buildActivity(HostActivity.class).create().get();
		final LogonView logonView = LogonUIFacade.getInstance().logon();
		((ViewGroup) logonView.getParent()).removeView(logonView);
		// A view has one parent, so it was detached first; view() now searches the logon view.
		root = logonView;
		// Failures on the ui thread are kept here and rethrown on the test thread after the join.
		final Throwable[] failure = new Throwable[1];
		Thread ui = new Thread(new Runnable() {
			public void run() {
				try {
					// Gives this thread a looper for the Handler, the dialogs and the nested
					// loops.
					Looper.prepare();
					UIBlocker.getInstance();
					final Handler handler = new Handler(Looper.myLooper());
					// the user answers each address dialog the view puts up: a mistyped address, then the right one
					handler.post(new Runnable() {
						final String[] addresses = { "nobody@corp.example", "anna@domain-one.example" };
						// Index of the next address, which is also the number of prompts answered
						// so far.
						int answered;

						public void run() {
							AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
							// Only an alert whose view is an EditText is an address prompt; any
							// other dialog is passed over.
							if (dialog.isShowing() && shadowOf(dialog).getView() instanceof EditText) {
								((EditText) shadowOf(dialog).getView()).setText(addresses[answered++]);
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							}
							// Until both addresses are answered, it parks 10 ms and posts itself
							// again, so it keeps running inside the nested loops the view starts.
							if (answered < addresses.length) {
								java.util.concurrent.locks.LockSupport.parkNanos(10000000L);
								handler.post(this);
							}
						}
					});
					android.app.Dialog window = new android.app.Dialog(activity);
					window.setContentView(logonView);
					window.show();
					// The assertions below expect discovery to have finished once this click
					// returns.
					view("splash_screen_button_login").performClick();
					// One toast, for the unknown address, carrying EMAIL_NOT_FOUND.
					assertEquals(1, ShadowToast.shownToastCount());
					assertTrue(ShadowToast.getTextOfLatestToast().contains("EMAIL_NOT_FOUND"));
					// The known address filled in server, port and http from its discovery entry.
					assertEquals("127.0.0.1", logonView.lgCtx.getLogonField("SUP_SERVER_URL").getStrValue());
					assertEquals(String.valueOf(server.getPort()), logonView.lgCtx.getLogonField("SUP_SERVER_PORT").getStrValue());
					assertFalse(logonView.lgCtx.isServerHttps());
					// The server fields are hidden and the user field is shown.
					assertFalse(view("maf_login_screen_edit_supserverurl").isShown());
					assertTrue(view("maf_login_screen_edit_epuser").isShown());
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		// Stops the main looper from taking exceptions from the nested loops as a crash while the
		// ui thread runs; reset in finally.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		try {
			ui.start();
			// Waits at most 30 s; the isAlive check below fails the test if the thread is still
			// running.
			ui.join(30000);
		} finally {
			ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
			System.clearProperty("com.sap.smp.client.mobileplace.server");
			slow.stop(0);
		}
		// Rethrown so that a failure on the ui thread fails this test.
		if (failure[0] != null) {
			throw failure[0];
		}
		assertFalse(ui.isAlive());
		// The http protocol from discovery is persisted as HTTPSSTATUS "false".
		assertEquals("false", prefs().getString(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS.toString(), null));
	}
}
