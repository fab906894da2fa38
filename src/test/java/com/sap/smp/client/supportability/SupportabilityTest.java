/*
 * Checks three things: asking twice for a logger by name returns the same instance, the logger's
 * own level stops lower-severity calls before they reach the Android log, and
 * ClientLogLevel.isEnabled compares a level against a threshold.
 */
package com.sap.smp.client.supportability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.util.Log;

@RunWith(RobolectricTestRunner.class)
public class SupportabilityTest {

	@Test
	public void loggerWritesWhatItsLevelLetsThrough() {
		ClientLogger logger = Supportability.getInstance().getClientLogger(RuntimeEnvironment.getApplication(), "test.levels");
		assertSame(logger, Supportability.getInstance().getClientLogger(RuntimeEnvironment.getApplication(), "test.levels"));
		logger.setLogLevel(ClientLogLevel.WARNING);
		logger.logDebug("debug text");
		logger.logInfo("info text");
		logger.logWarning("warning text");
		logger.logError("error text", new IllegalStateException("boom"));
		// With WARNING set, the debug and info calls write nothing, so exactly two items remain.
		// The error item's text starts with the message and also carries the attached exception's
		// text.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("test.levels");
		assertEquals(2, items.size());
		assertEquals(Log.WARN, items.get(0).type);
		assertEquals("warning text", items.get(0).msg);
		assertEquals(Log.ERROR, items.get(1).type);
		assertTrue(items.get(1).msg.startsWith("error text"));
		assertTrue(items.get(1).msg.contains("boom"));
	}

	@Test
	public void levelOrder() {
		// A level is enabled when it is at least as severe as the threshold passed in. ERROR
		// passes ALL, INFO passes INFO, DEBUG fails INFO, and a null threshold enables nothing.
		assertTrue(ClientLogLevel.ERROR.isEnabled(ClientLogLevel.ALL));
		assertTrue(ClientLogLevel.INFO.isEnabled(ClientLogLevel.INFO));
		assertFalse(ClientLogLevel.DEBUG.isEnabled(ClientLogLevel.INFO));
		assertFalse(ClientLogLevel.ERROR.isEnabled(null));
	}
}
