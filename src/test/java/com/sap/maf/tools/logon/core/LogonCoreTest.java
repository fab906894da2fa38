/*
 * Exercises LogonCore against a RegistrationServer on the loopback address: registration, the
 * secure store, application settings, deregistration and the rules and error codes around them.
 * setUp clears the vault's static state and the key manager, starts a new server with one user and
 * builds a new core. newCore can be called again within a test to act like a process restart: it
 * drops the singleton but keeps what the core persisted. The Listener records what the core
 * reports. Tests read its fields right after the calls, except for deregistration, which they wait
 * for through its latch.
 */
package com.sap.maf.tools.logon.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.sap.maf.tools.logon.core.reg.AppSettingsProperty;
import com.sap.maf.tools.logon.core.reg.IMOChannelReflection;
import com.sap.maf.tools.logon.core.reg.RegistrationManager;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sybase.persistence.DataVault;
import com.sybase.persistence.PrivateDataVault;

@RunWith(RobolectricTestRunner.class)
public class LogonCoreTest {

	private static final String APP = "com.example.app";
	private static final String PASSCODE = "Start123!";

	private RegistrationServer server;
	private LogonCore core;
	private final Listener listener = new Listener();

	/** Records what the core reports. */
	static final class Listener implements LogonCoreListener {
		/**
		 * Stays null until registrationFinished runs, so a test can tell "no report" from a failed
		 * one; the relay test resets it before each pass.
		 */
		Boolean registered;
		/**
		 * Error code of the last registration, e.g. 401 when the server refuses the password.
		 */
		int errorCode;
		/**
		 * Password policy handed over with the registration; registerWithStore changes it and
		 * applies it to the store.
		 */
		DataVault.DVPasswordPolicy policy;
		/**
		 * Counts applicationSettingsUpdated calls; one settings download is expected to add
		 * exactly one.
		 */
		int settingsUpdated;
		Boolean deregistered;
		/**
		 * Counted down by deregistrationFinished; tests await it with a timeout because the report
		 * may arrive after deregister has returned.
		 */
		final CountDownLatch deregistration = new CountDownLatch(1);

		@Override
		public void registrationFinished(boolean result, String message, int code, DataVault.DVPasswordPolicy p) {
			registered = result;
			errorCode = code;
			policy = p;
		}

		@Override
		public void deregistrationFinished(boolean result) {
			deregistered = result;
			deregistration.countDown();
		}

		@Override
		public void backendPasswordChanged(boolean success) {
		}

		@Override
		public void applicationSettingsUpdated() {
			settingsUpdated++;
		}

		@Override
		public void traceUploaded() {
		}
	}

	@Before
	public void setUp() throws Exception {
		Field vaultDb = PrivateDataVault.class.getDeclaredField("privateDatabase");
		// Clears the vault's static database handle, so no store from an earlier test can be
		// reached.
		vaultDb.setAccessible(true);
		vaultDb.set(null, null);
		Field manager = PrivateDataVault.class.getDeclaredField("LIFECYCLE_MANAGER");
		manager.setAccessible(true);
		Field vaults = manager.getType().getDeclaredField("vaults");
		// The lifecycle manager's map of vaults is found through the field's runtime type and
		// emptied for the same reason.
		vaults.setAccessible(true);
		((Map<?, ?>) vaults.get(manager.get(null))).clear();
		// Resets the static key manager, so each test starts without one.
		RegistrationManager.setKeyManager(null);
		// An empty prefix makes the server answer at its root path; the relay test builds servers
		// with path prefixes instead.
		server = new RegistrationServer("");
		server.addUser("alice", "secret");
		core = newCore();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A core as a new process gets it: the singleton made again and initialized. */
	private LogonCore newCore() throws Exception {
		Field f = LogonCore.class.getDeclaredField("instance");
		f.setAccessible(true);
		// With the singleton nulled, getInstance has to build a new core that reads back only what
		// was persisted.
		f.set(null, null);
		Context ctx = RuntimeEnvironment.getApplication();
		// as the logon screen's protocol switch keeps it
		ctx.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE).edit()
				.putString(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS.toString(), "false").commit();
		LogonCore c = LogonCore.getInstance();
		// The same Listener object is attached to every new core, so its fields keep adding up
		// across a restart within one test.
		c.setLogonCoreListener(listener);
		c.init(ctx, APP);
		return c;
	}

	/** Fills the core's context as the logon manager does and registers. */
	private void register(String password) throws Exception {
		LogonCoreContext ctx = core.getLogonContext();
		ctx.setAppId(APP);
		ctx.setHost("127.0.0.1");
		// Each server takes its own free port, so the port is read from the current server; the
		// relay test replaces the server between passes.
		ctx.setPort(server.getPort());
		ctx.setBackendUser("alice");
		ctx.setBackendPassword(password);
		// The tests assert on the listener's registered, errorCode and policy fields right after
		// this returns.
		core.register(ctx);
	}

	/** Registration followed by the logon manager's store steps. */
	private void registerWithStore() throws Exception {
		register("secret");
		// Removes any existing store first, since a second createStore is refused with "1", as
		// storeRules shows.
		core.removeStore();
		core.createStore(PASSCODE, true);
		core.unlockStore(PASSCODE);
		// Sets the lock timeout on the policy received from the server to 0, then applies that
		// policy to the open store.
		listener.policy.setLockTimeout(0);
		core.setSecureStorePasswordPolicy(listener.policy);
		core.lockStore();
		core.unlockStore(PASSCODE);
		// Persists the registration while the store is open; the restart tests later read the
		// connection id and credentials back from the store.
		core.persistRegistration();
	}

	// ---- jobs ----

	@Test
	public void registerWithServer() throws Exception {
		register("secret");
		assertEquals(Boolean.TRUE, listener.registered);
		assertNotNull(listener.policy);
		assertTrue(core.isRegistered());
		String id = core.getLogonContext().getConnId();
		// The connection id the core holds is the key under which the server recorded the
		// registration.
		assertTrue(server.connections.containsKey(id));
	}

	@Test
	public void registerWithWrongPasswordGivesServerCode() throws Exception {
		register("wrong");
		assertEquals(Boolean.FALSE, listener.registered);
		// The server's HTTP status 401 is passed on unchanged as the error code.
		assertEquals(401, listener.errorCode);
		assertFalse(core.isRegistered());
		// A refused registration leaves no connection on the server.
		assertTrue(server.connections.isEmpty());
	}

	@Test
	public void secureStore() throws Exception {
		// The store works without any registration; true turns the passcode on, while storeRules
		// shows the store with false.
		core.createStore(PASSCODE, true);
		core.addObjectToStore("key", "value".getBytes(StandardCharsets.UTF_8));
		// The value is stored as bytes; it is read back as a String here and as bytes after the
		// unlock below.
		assertEquals("value", core.getObjectFromStore("key"));
		core.lockStore();
		assertFalse(core.isStoreOpen());
		try {
			core.getObjectFromStore("key");
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_STORE_NOT_OPEN, e.getErrorCode());
		}
		try {
			core.unlockStore("Wrong123!");
			fail();
		} catch (LogonCoreException e) {
			// A wrong passcode is refused with code "4".
			assertEquals("4", e.getErrorCode());
		}
		core.unlockStore(PASSCODE);
		assertArrayEquals("value".getBytes(StandardCharsets.UTF_8), core.getByteObjectFromStore("key"));
		// The passcode is changed with the store open; after locking, the old passcode is refused
		// and the new one is accepted.
		core.changeApplicationPassword(PASSCODE, "Other456?", true);
		core.lockStore();
		try {
			core.unlockStore(PASSCODE);
			fail();
		} catch (LogonCoreException e) {
			assertEquals("4", e.getErrorCode());
		}
		core.unlockStore("Other456?");
		assertEquals("value", core.getObjectFromStore("key"));
	}

	@Test
	public void downloadAndUpdateAppSettings() throws Exception {
		registerWithStore();
		String id = core.getLogonContext().getConnId();
		// Sets this connection's minimum passcode length on the server to 12, longer than the 9
		// characters of PASSCODE.
		server.connections.get(id).put("PasscodeMinLength", 12);
		// The download applies the settings to the core and calls applicationSettingsUpdated once.
		core.getAppSettings().downloadAppSettings();
		assertEquals(1, listener.settingsUpdated);
		core.lockStore();
		// the passcode no longer meets the downloaded policy: too short
		try {
			core.unlockStore(PASSCODE);
			fail();
		} catch (LogonCoreException e) {
			assertEquals("51", e.getErrorCode());
		}

		HashMap<String, AppSettingsProperty> changes = new HashMap<String, AppSettingsProperty>();
		// Sends a minimum of 4 back to the server; PASSCODE's 9 characters then meet the policy
		// again, so the final unlock succeeds.
		changes.put("PasscodeMinLength", new AppSettingsProperty(4));
		core.getAppSettings().updateAppSettings(changes);
		// The server stored the uploaded value for this connection.
		assertEquals(4, server.connections.get(id).getInt("PasscodeMinLength"));
		core.unlockStore(PASSCODE);
	}

	@Test
	public void deregister() throws Exception {
		registerWithStore();
		core.deregister();
		// Waits up to 10 s for the report before checking anything.
		assertTrue(listener.deregistration.await(10, TimeUnit.SECONDS));
		assertEquals(Boolean.TRUE, listener.deregistered);
		// With the store open, deregistration removes the connection on the server, the local
		// registration and the store.
		assertTrue(server.connections.isEmpty());
		assertFalse(core.isRegistered());
		assertFalse(core.isStoreAvailable());
	}

	// ---- rules and error paths ----

	@Test
	public void registrationAndConnectionIdOutliveTheCore() throws Exception {
		registerWithStore();
		String id = core.getLogonContext().getConnId();
		// Locking before the restart means the new core finds a locked store.
		core.lockStore();

		// This acts as a restart: a new core built only from what was persisted.
		core = newCore();
		assertTrue(core.isRegistered());
		assertEquals(LogonState.registered, core.getLogonState());
		// The context returns the port as a String, so the server port is converted before
		// comparing.
		assertEquals(String.valueOf(server.getPort()), core.getLogonContext().getPort());
		// the id is in the store, which is locked
		try {
			core.getLogonContext().getConnId();
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_STORE_NOT_OPEN, e.getErrorCode());
		}
		core.unlockStore(PASSCODE);
		assertEquals(id, core.getLogonContext().getConnId());
		// Registration kept the backend user and password in the store under these keys.
		assertEquals("alice", core.getObjectFromStore("VK_ENDPOINT_USER"));
		assertEquals("secret", core.getObjectFromStore("VK_ENDPOINT_PASSWORD"));
	}

	@Test
	public void relayPathAndFarmAreInTheAddressAndFarmZeroIsNone() throws Exception {
		// The resource path and the farm id go into the registration address, so each pass
		// rebuilds the server with the prefix it should see.
		core.getLogonContext().setResourcePath("relay");
		core.getLogonContext().setFarmId("f1");
		// First pass: farm f1 gives /relay/f1. The farm is then set to "0", and the second pass
		// expects just /relay, so farm "0" means no farm segment.
		for (String prefix : new String[] { "/relay/f1", "/relay" }) {
			server.stop();
			server = new RegistrationServer(prefix);
			server.addUser("alice", "secret");
			// Reset so each pass asserts on its own report.
			listener.registered = null;
			register("secret");
			// The prefix is the assertion message and names the pass that failed.
			assertEquals(prefix, Boolean.TRUE, listener.registered);
			core.getLogonContext().setFarmId("0");
		}
	}

	@Test
	public void registrationCarriesTheCookiesOfTheServersRoute() throws Exception {
		SUPRoute route = new SUPRoute();
		route.supRoute = new HashMap<String, Object>();
		// A route registered for the server's base URL carries two cookies. Registration has to
		// send them in one Cookie header, in list order, as "SESSION=s1; N=2".
		route.supRoute.put("Cookie", Arrays.asList(new BasicClientCookie("SESSION", "s1"), new BasicClientCookie("N", "2")));
		RouteManager.addRoute(route, "http://127.0.0.1:" + server.getPort());
		register("secret");
		assertEquals(Arrays.asList("SESSION=s1; N=2"), server.cookies);
	}

	@Test
	public void unreachableServer() throws Exception {
		// With the server stopped, the core reports 80003 rather than an HTTP status.
		server.stop();
		register("secret");
		assertEquals(Boolean.FALSE, listener.registered);
		assertEquals(80003, listener.errorCode);
	}

	@Test
	public void storeRules() throws Exception {
		try {
			// Before any store exists, writing is refused as not open.
			core.addObjectToStore("k", new byte[] { 1 });
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_STORE_NOT_OPEN, e.getErrorCode());
		}
		try {
			// Unlocking a store that doesn't exist gives "3", not the not-open code.
			core.unlockStore(PASSCODE);
			fail();
		} catch (LogonCoreException e) {
			assertEquals("3", e.getErrorCode());
		}
		core.createStore(PASSCODE, true);
		try {
			// A second createStore over an existing store is refused with "1".
			core.createStore(PASSCODE, true);
			fail();
		} catch (LogonCoreException e) {
			assertEquals("1", e.getErrorCode());
		}
		// A missing key reads as null, not as an error.
		assertNull(core.getObjectFromStore("absent"));
		core.removeStore();
		assertFalse(core.isStoreAvailable());

		// with the passcode off the store opens whatever is entered
		core.createStore(PASSCODE, false);
		core.lockStore();
		core.unlockStore("anything");
		assertTrue(core.isStoreOpen());
	}

	@Test
	public void serverPolicyRetryLimitDeletesTheStore() throws Exception {
		// A global retry limit of 2 reaches the password policy through registration.
		server.settings.put("PasscodeRetryLimit", 2);
		registerWithStore();
		assertEquals(2, listener.policy.getRetryLimit());
		core.lockStore();
		// Tries up to three wrong passcodes and stops as soon as the store is gone; with a limit
		// of 2, the store has to be deleted within those tries.
		for (int i = 0; i < 3 && core.isStoreAvailable(); i++) {
			try {
				core.unlockStore("Wrong123!");
				// Each wrong try has to throw LogonCoreException; fail() raises an AssertionError,
				// which this catch doesn't take.
				fail();
			} catch (LogonCoreException expected) {
			}
		}
		assertFalse(core.isStoreAvailable());
	}

	@Test
	public void serverFixedLockTimeoutIsKeptInTheStore() throws Exception {
		register("secret");
		// Without a lock timeout from the server, the vault timeout stays writable.
		assertTrue(core.getLogonContext().isVaultTimeoutWritable());
		// With PasscodeLockTimeout set on the server, a new core and a new registration make the
		// timeout fixed.
		server.settings.put("PasscodeLockTimeout", 300);
		core = newCore();
		registerWithStore();
		assertFalse(core.getLogonContext().isVaultTimeoutWritable());
		core.lockStore();
		core = newCore();
		// The read-only flag survives the restart while the store is locked; the value 300 is read
		// back after unlocking.
		assertFalse(core.getLogonContext().isVaultTimeoutWritable());
		core.unlockStore(PASSCODE);
		assertEquals(300, core.getLogonContext().getVaultTimeout());
	}

	@Test
	public void deregisterWithLockedStoreForgetsOnlyHere() throws Exception {
		registerWithStore();
		core.lockStore();
		// The store is locked and the core restarted, so deregistration runs without an open
		// store.
		core = newCore();
		core.deregister();
		assertTrue(listener.deregistration.await(10, TimeUnit.SECONDS));
		// The report is false and the server keeps its one connection, while the registration and
		// the store on this side are removed.
		assertEquals(Boolean.FALSE, listener.deregistered);
		assertEquals(1, server.connections.size());
		assertFalse(core.isRegistered());
		assertFalse(core.isStoreAvailable());
	}

	@Test
	public void settingsNeedARegistration() throws Exception {
		try {
			// Before any registration, downloading settings is refused with ERROR_NOT_REGISTERED.
			core.getAppSettings().downloadAppSettings();
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_NOT_REGISTERED, e.getErrorCode());
		}
	}

	@Test
	public void clientCertificateReachesTheConfigurator() throws Exception {
		// The certificate and the EC private key are loaded from DER resources next to this test
		// class.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				getClass().getResourceAsStream("client-cert.der"));
		PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
				new PKCS8EncodedKeySpec(getClass().getResourceAsStream("client-key.der").readAllBytes()));
		// APP has no certificate entry before one is set.
		assertNull(LogonCore.getClientCertInfoMap(APP));
		core.setCertificate(new RegistrationManager.MyX509KeyManager("MAF_LOGON", key, cert));
		Map<String, Object> info = LogonCore.getClientCertInfoMap(APP);
		// The map holds the certificate under "x509" and the key under "pkey"; getClientCertInfo
		// returns the same certificate.
		assertEquals(cert, info.get("x509"));
		assertEquals(key, info.get("pkey"));
		assertEquals(cert, LogonCore.getClientCertInfo(APP).certificate);
		try {
			// An app id the core wasn't initialized with is refused with ERROR_NOT_INITIALIZED,
			// unlike APP, which gave null before.
			LogonCore.getClientCertInfoMap("other.app");
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_NOT_INITIALIZED, e.getErrorCode());
		}
	}

	@Test
	public void ssoPasscodeNeedsClientHubAndSkippingIsKept() throws Exception {
		try {
			// Without a client hub, setting the SSO passcode is refused with ERROR_NO_CLIENT_HUB.
			core.setSSOPasscode("1234");
			fail();
		} catch (LogonCoreException e) {
			assertEquals(LogonCore.ERROR_NO_CLIENT_HUB, e.getErrorCode());
		}
		// Skipping is persisted: a new core reads back the mcimSkipped state.
		core.skipSSOPasscode();
		core = newCore();
		assertEquals(LogonCore.MCIMStatus.mcimSkipped, core.getLogonContext().getMCIMState());
	}

	@Test(expected = ClassNotFoundException.class)
	public void imoChannelAbsent() throws Exception {
		// Constructing it throws ClassNotFoundException here; LogonUITest sees the same absence
		// reported to the app as an error message.
		new IMOChannelReflection();
	}
}
