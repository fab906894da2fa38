/*
 * Robolectric tests of LogManager file logging: writing by level, reading by level or by day,
 * rereading after a simulated restart, and uploading to a local RegistrationServer. setUp empties
 * the logs, so each test reads only what it writes. Upload results reach the UIListener, which
 * queues "<operation> ok" or "<operation> failed", and the tests poll that queue for up to 10
 * seconds.
 */
package com.dorvodor.mutils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorvodor.mutils.common.OfflineError;
import com.dorvodor.mutils.common.Operation;
import com.dorvodor.mutils.common.UIListener;
import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.RegistrationServer;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.Supportability;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

	private static final String APP = "com.example.logapp";

	private final Context app = RuntimeEnvironment.getApplication();
	private RegistrationServer server;
	/**
	 * poll returns null on timeout, so a missing callback fails the following assertEquals.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	private final UIListener listener = new UIListener() {
		public void onRequestSuccess(int operation) {
			heard.add(operation + " ok");
		}

		public void onRequestError(int operation, String message) {
			heard.add(operation + " failed");
		}
	};

	@Before
	public void setUp() throws Exception {
		LogManager.initialize(app);
		LogManager.deleteLogs(listener);
	}

	@After
	public void tearDown() {
		// Only register creates a server, so tests that never register have nothing to stop.
		if (server != null) {
			server.stop();
		}
	}

	private static String text(List<OfflineError> logs) {
		StringBuilder s = new StringBuilder();
		for (OfflineError e : logs) {
			// Strips the leading "dd/MM/yyyy, HH:mm:ss : " stamp and ends each message with '|';
			// stamped d1 and i1 become "d1|i1|".
			s.append(e.getMessage().replaceFirst("^\\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d:\\d\\d : ", "")).append('|');
		}
		return s.toString();
	}

	@Test
	public void writesReadsByLevelAndDeletes() throws Exception {
		LogManager.writeLogDebug("d1");
		LogManager.writeLogInfo("i1");
		LogManager.writeLogError("e1");
		LogManager.writeLogError("e2", new Exception("x"));
		// A logged exception adds a newline and its stack trace to the message, so only the start
		// of the text is compared.
		assertTrue(text(LogManager.getFileLogs(ClientLogLevel.ERROR)).startsWith("e1|e2\njava.lang.Exception: x\n"));
		// INFO expects only i1, with neither the debug nor the error entries.
		assertEquals("i1|", text(LogManager.getFileLogs(ClientLogLevel.INFO)));
		List<OfflineError> all = LogManager.getFileLogs(ClientLogLevel.ALL);
		assertTrue(text(all).startsWith("d1|i1|e1|e2\njava.lang.Exception: x\n"));
		// The stored message keeps its timestamp prefix; text() only strips it for comparison.
		assertTrue(all.get(0).getMessage().matches("\\d\\d/\\d\\d/\\d{4}, \\d\\d:\\d\\d:\\d\\d : d1"));
		LogManager.deleteLogs(listener);
		assertTrue(LogManager.getFileLogs(ClientLogLevel.ALL).isEmpty());
	}

	@Test
	public void fileLogsOfADay() throws Exception {
		// The day key uses the same dd/MM/yyyy form as the message stamp.
		String today = DateFormat.format("dd/MM/yyyy", new Date()).toString();
		LogManager.writeLogInfo("today");
		assertEquals("today|", text(LogManager.getFileLogs(today)));
		assertTrue(LogManager.getFileLogs("01/01/2000").isEmpty());
	}

	@Test
	public void fileLogsAreReadAndUploadedAfterARestart() throws Exception {
		register("", "", null);
		LogManager.writeLogError("before\nthe restart");
		// the app started again: new loggers
		Field loggers = Supportability.class.getDeclaredField("loggers");
		loggers.setAccessible(true);
		((Map<?, ?>) loggers.get(Supportability.getInstance())).clear();
		LogManager.initialize(app);
		assertEquals("before\nthe restart|", text(LogManager.getFileLogs(ClientLogLevel.ALL)));
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " ok", heard.poll(10, TimeUnit.SECONDS));
		assertTrue(server.clientLogs.get(0).contains("before\nthe restart"));
	}

	/** Registers as the logon manager does, the registration kept in the open secure store. */
	private void register(String prefix, String relay, String farm) throws Exception {
		// The prefix goes with the resource path and farm passed below; for example,
		// "/relay/farm7" goes with "relay" and "farm7".
		server = new RegistrationServer(prefix);
		server.addUser("alice", "secret");
		app.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE).edit()
				.putString(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS.toString(), "false").commit();
		LogonManager.getInstance().init(null, app, APP);
		// Points LogonCore's static instance at the core that LogonManager built, so getInstance
		// below returns that core.
		Field core = LogonCore.class.getDeclaredField("instance");
		core.setAccessible(true);
		Field managerCore = LogonManager.class.getDeclaredField("lgCore");
		managerCore.setAccessible(true);
		core.set(null, managerCore.get(LogonManager.getInstance()));
		Field config = LogonUIFacade.class.getDeclaredField("manConfig");
		config.setAccessible(true);
		config.set(LogonUIFacade.getInstance(), null);
		LogonCore c = LogonCore.getInstance();
		// The listener stays detached while registering and setting up the store, and is attached
		// again once the registration is persisted.
		c.setLogonCoreListener(null);
		LogonCoreContext ctx = c.getLogonContext();
		ctx.setHost("127.0.0.1");
		ctx.setPort(server.getPort());
		ctx.setResourcePath(relay);
		ctx.setFarmId(farm);
		ctx.setBackendUser("alice");
		ctx.setBackendPassword("secret");
		c.register(ctx);
		// Removing any existing store before creating one with the passcode lets
		// persistRegistration write into a new, open store.
		c.removeStore();
		c.createStore("Passcode123", true);
		c.persistRegistration();
		c.setLogonCoreListener(LogonManager.getInstance());
	}

	@Test
	public void uploadSendsTheLogsToTheServerAndTellsAFailure() throws Exception {
		register("", "", null);
		LogManager.writeLogInfo("upload me");
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " ok", heard.poll(10, TimeUnit.SECONDS));
		assertTrue(server.clientLogs.get(0).contains("upload me"));

		server.stop();
		// Clearing the field keeps tearDown from stopping the server a second time.
		server = null;
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " failed", heard.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void uploadGoesThroughTheRelayPathAndFarm() throws Exception {
		register("/relay/farm7", "relay", "farm7");
		LogManager.writeLogInfo("relayed");
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " ok", heard.poll(10, TimeUnit.SECONDS));
		assertTrue(server.clientLogs.get(0).contains("relayed"));
	}

	@Test
	public void uploadWithoutRelayPathOrFarmReachesTheServer() throws Exception {
		register("/relay", "relay", null);
		// No log is written here, yet the upload is still expected to succeed.
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " ok", heard.poll(10, TimeUnit.SECONDS));
		server.stop();
		// register builds a second server, which tearDown then stops.
		register("", null, null);
		LogManager.UploadFileLogs(listener);
		assertEquals(Operation.UploadFileLogs.getValue() + " ok", heard.poll(10, TimeUnit.SECONDS));
	}
}
