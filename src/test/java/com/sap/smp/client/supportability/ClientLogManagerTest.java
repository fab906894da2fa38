/*
 * Exercises the log manager from the Supportability instance under Robolectric. Entries are kept
 * per logger name and filtered by level. A logger with the FILESYSTEM destination writes
 * timestamped lines to "<name>.log" in the app files directory instead of the Android log. A wipe
 * clears both the kept entries and the file. An upload sends only file-destination entries through
 * a caller-supplied sender and reports the outcome to a listener. The manager level is set to ALL
 * before any logging so that debug entries are kept.
 */
package com.sap.smp.client.supportability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;

import com.dorvodor.mutils.common.UIListener;
import com.dorvodor.mutils.log.LogUploadListener;

@RunWith(RobolectricTestRunner.class)
public class ClientLogManagerTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Flattens entries to "LEVEL message" strings so a whole sequence can be compared with one
	 * assertEquals; for example, a debug entry "first" becomes "DEBUG first".
	 */
	private static List<String> messages(List<ClientLogEntry> entries) {
		List<String> result = new ArrayList<>();
		for (ClientLogEntry entry : entries) {
			result.add(entry.getLogLevel() + " " + entry.getMessage());
		}
		return result;
	}

	@Test
	public void loggerKeepsEntriesPerLevelWritesTheFileAndWipes() throws Exception {
		ClientLogManager manager = Supportability.getInstance().getClientLogManager(app);
		manager.setLogLevel(ClientLogLevel.ALL);
		ClientLogger logger = manager.getLogger("test.file");
		manager.setLogDestination(EnumSet.of(ClientLogDestination.FILESYSTEM), "test.file");
		logger.logDebug("first");
		logger.logInfo("second");
		logger.logError("third");
		assertEquals(List.of("DEBUG first", "INFO second", "ERROR third"),
				messages(manager.getLogEntriesForLogger("test.file", ClientLogLevel.ALL)));
		// Filtering by INFO drops the DEBUG entry and keeps INFO and ERROR, so the level argument
		// acts as a minimum severity rather than an exact match.
		assertEquals(List.of("INFO second", "ERROR third"), messages(manager.getLogEntriesForLogger("test.file", ClientLogLevel.INFO)));
		// With FILESYSTEM as the only destination, nothing reaches the Android log under this tag.
		assertTrue(ShadowLog.getLogsForTag("test.file").isEmpty());

		File file = new File(app.getFilesDir(), "test.file.log");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(3, lines.size());
		// Each file line holds a date and time stamp, then the level, the logger name with a
		// colon, and the message.
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\S+ DEBUG test.file: first"));
		assertTrue(lines.get(2).endsWith("ERROR test.file: third"));

		// A one-element array lets the lambda set a flag, because captured locals must be
		// effectively final. The assertion straight after the call shows the completion callback
		// has run by the time wipeClientLogs returns.
		boolean[] finished = new boolean[1];
		manager.wipeClientLogs(() -> finished[0] = true);
		assertTrue(finished[0]);
		assertTrue(manager.getLogEntriesForLogger("test.file", ClientLogLevel.ALL).isEmpty());
		assertFalse(file.exists());
	}

	@Test
	public void uploadSendsTheFileLoggersEntriesAndPassesTheOutcomeOn() throws Exception {
		ClientLogManager manager = Supportability.getInstance().getClientLogManager(app);
		manager.setLogLevel(ClientLogLevel.ALL);
		manager.setLogDestination(EnumSet.of(ClientLogDestination.FILESYSTEM), "test.upload.file");
		manager.setLogDestination(EnumSet.of(ClientLogDestination.CONSOLE), "test.upload.console");
		manager.getLogger("test.upload.file").logWarning("to the server");
		manager.getLogger("test.upload.console").logWarning("console only");

		// A blocking queue with a timed poll lets the test wait up to five seconds for listener
		// callbacks, which may arrive on another thread.
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		UIListener ui = new UIListener() {
			public void onRequestSuccess(int operation) {
				heard.add("ok " + operation);
			}

			public void onRequestError(int operation, String message) {
				heard.add("error " + operation + " " + message);
			}
		};
		List<String> bodies = new ArrayList<>();
		// The sender gets the body bytes and the content type and returns an HTTP status. A 201
		// reaches the listener as onRequestSuccess with the operation id 1 given to
		// LogUploadListener.
		manager.uploadClientLogs((data, type) -> {
			bodies.add(type + "|" + new String(data, StandardCharsets.UTF_8));
			return 201;
		}, new LogUploadListener(1, ui));
		assertEquals("ok 1", heard.poll(5, TimeUnit.SECONDS));
		assertTrue(bodies.get(0).startsWith("text/plain; charset=UTF-8|"));
		assertTrue(bodies.get(0).contains("WARNING test.upload.file: to the server\n"));
		// The console-only logger's entry is absent, so only file-destination entries go into the
		// upload body.
		assertFalse(bodies.get(0).contains("console only"));

		// A 500 status and a thrown ConnectException both end in onRequestError. For the status
		// the message names the code; for the exception the exception's own message is passed on.
		manager.uploadClientLogs((data, type) -> 500, new LogUploadListener(1, ui));
		assertEquals("error 1 The server answered 500", heard.poll(5, TimeUnit.SECONDS));
		manager.uploadClientLogs((data, type) -> {
			throw new ConnectException("Connection refused");
		}, new LogUploadListener(1, ui));
		assertEquals("error 1 Connection refused", heard.poll(5, TimeUnit.SECONDS));
	}
}
