/*
 * Tests SDMPersistence against a temporary folder. It covers storing and loading persistable
 * objects, raw bytes, streams and caches, secure mode with a caller-supplied key and an optional
 * cipher transformation, error codes for bad input, and reactions to preference changes. Settings
 * come from the in-memory Prefs, which also keeps the listeners SDMPersistence registers so that
 * change() can fire them. Log records only performance messages. Lines, used throughout, persists
 * one text line per string.
 */
package com.sap.mobile.lib.sdmpersistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.mobile.lib.sdmcache.ISDMCache;
import com.sap.mobile.lib.sdmconfiguration.ISDMPreferenceChangeListener;
import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.supportability.ISDMLogger;

public class SDMPersistenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Prefs prefs = new Prefs();
	private final Log log = new Log();
	private File folder;

	@Before
	public void setUp() {
		// The folder does not exist yet; constructing SDMPersistence creates it.
		folder = new File(tmp.getRoot(), "store");
		prefs.values.put("SDM_PERSISTENCE_FOLDER_PATH", folder.getPath());
		prefs.values.put("SDM_PERSISTENCE_SECUREMODE", Boolean.FALSE);
		// The key is present with a null value, which Prefs returns rather than rejects.
		prefs.values.put("SDM_PERSISTENCE_CIPHER_TRANSFORMATION", null);
		prefs.values.put("SDM_LOG_LEVEL", 6);
	}

	@Test
	public void storesAndLoadsObjectsDataStreamsAndCaches() throws Exception {
		SDMPersistence p = new SDMPersistence(prefs, log);
		assertTrue(folder.isDirectory());
		// Keys may contain spaces, and non-ASCII content such as "Zoë" must round-trip.
		p.storeObject("user 1", new Lines("Zoë", "two"));
		Lines loaded = new Lines();
		assertTrue(p.loadObject("user 1", loaded));
		assertEquals(new Lines("Zoë", "two").lines, loaded.lines);
		p.storeRawData("raw", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, p.loadRawData("raw"));
		p.storeDataStream("stream", new ByteArrayInputStream("payload".getBytes(StandardCharsets.UTF_8)));
		InputStream in = p.loadDataStream("stream");
		assertEquals("payload", new String(readAll(in), StandardCharsets.UTF_8));
		in.close();
		p.storeSDMCache("users", new Cache("u"));
		// The cache stored without a name is the default cache, loaded back by the overload that
		// also takes no name.
		p.storeSDMCache(new Cache("default"));
		Cache cache = new Cache();
		assertTrue(p.loadSDMCache("users", cache));
		assertEquals("[u]", cache.lines.toString());
		assertTrue(p.loadSDMCache(cache = new Cache()));
		assertEquals("[default]", cache.lines.toString());
		// A named cache is written to a file named "SDM#Cache" plus the name.
		assertTrue(new File(folder, "SDM#Cacheusers").exists());

		assertTrue(p.isDataPersisted("raw"));
		assertTrue(p.removeData("raw"));
		assertFalse(p.isDataPersisted("raw"));
		// Removing an absent key returns false instead of throwing.
		assertFalse(p.removeData("raw"));
		assertTrue(p.removeSDMCache("users"));
		p.clear();
		// clear deletes every file in the folder but keeps the folder itself.
		assertEquals(0, folder.list().length);
		assertFalse(p.loadObject("user 1", new Lines()));
	}

	@Test
	public void secureModeEncryptsWithTheGivenKey() throws Exception {
		prefs.values.put("SDM_PERSISTENCE_SECUREMODE", Boolean.TRUE);
		byte[] key = SDMPersistence.generateSecretKey();
		// Generated keys are 16 bytes long.
		assertEquals(16, key.length);
		SDMPersistence p = new SDMPersistence(prefs, log, key, "AES");
		p.storeObject("secret", new Lines("top secret text"));
		p.storeRawData("blob", "raw secret text".getBytes(StandardCharsets.UTF_8));
		// In secure mode the file name is the key plus "#S", and no file exists under the bare
		// key.
		assertFalse(new File(folder, "secret").exists());
		// ISO-8859-1 maps each byte to one char, so the raw file bytes can be searched for plain
		// text.
		String onDisk = new String(Files.readAllBytes(new File(folder, "secret#S").toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("secret"));
		assertTrue(p.isDataPersisted("secret"));

		Lines loaded = new Lines();
		// A new instance given the same key can read the data, so nothing depends on the first
		// instance's memory.
		assertTrue(new SDMPersistence(prefs, log, key, "AES").loadObject("secret", loaded));
		assertEquals("[top secret text]", loaded.lines.toString());
		assertEquals("raw secret text", new String(p.loadRawData("blob"), StandardCharsets.UTF_8));

		// A wrong key may or may not trip the padding check during decryption, so the test accepts
		// either garbled text or error 255007.
		SDMPersistence other = new SDMPersistence(prefs, log, SDMPersistence.generateSecretKey(), "AES");
		try {
			loaded = new Lines();
			other.loadObject("secret", loaded);
			assertNotEquals("[top secret text]", loaded.lines.toString());
		} catch (SDMPersistenceException e) {
			assertEquals(255007, e.getErrorCode());
		}
	}

	@Test
	public void cipherTransformationWithIvAndSmallBuffer() throws Exception {
		prefs.values.put("SDM_PERSISTENCE_SECUREMODE", Boolean.TRUE);
		prefs.values.put("SDM_PERSISTENCE_CIPHER_TRANSFORMATION", "AES/CBC/PKCS5Padding");
		// A 7-byte buffer makes the 1000 bytes pass through in many short chunks that do not line
		// up with cipher blocks.
		prefs.values.put("SDM_PERSISTENCE_BYTE_BUFFER_SIZE", 7);
		SDMPersistence p = new SDMPersistence(prefs, log, SDMPersistence.generateSecretKey(), "AES");
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		p.storeRawData("big", data);
		p.storeRawData("big2", data);
		assertArrayEquals(data, p.loadRawData("big"));
		// a new IV for each file
		assertFalse(java.util.Arrays.equals(Files.readAllBytes(new File(folder, "big#S").toPath()),
				Files.readAllBytes(new File(folder, "big2#S").toPath())));
	}

	@Test
	public void errorPaths() throws Exception {
		SDMPersistence p = new SDMPersistence(prefs, log);
		// Each of these keys is rejected with IllegalArgumentException rather than
		// SDMPersistenceException.
		for (String bad : new String[] { "a/b", "x#S", "ä" }) {
			try {
				p.storeObject(bad, new Lines());
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertCode(255013, p, "missing");
		// The writer throws after partial output. The failure is wrapped with code 255006, and no
		// file named "broken" remains.
		try {
			p.storeObject("broken", new Lines() {
				@Override
				public void write(BufferedWriter writer) throws Exception {
					writer.write("partial");
					throw new IllegalStateException("boom");
				}
			});
			fail();
		} catch (SDMPersistenceException e) {
			assertEquals(255006, e.getErrorCode());
			assertFalse(new File(folder, "broken").exists());
		}

		// secure mode without a key
		prefs.values.put("SDM_PERSISTENCE_SECUREMODE", Boolean.TRUE);
		// In secure mode without a key, storing fails with 255012. Loading a stream gives the same
		// code as the missing key above, and loadObject returns false.
		p = new SDMPersistence(prefs, log);
		try {
			p.storeRawData("k", new byte[1]);
			fail();
		} catch (SDMPersistenceException e) {
			assertEquals(255012, e.getErrorCode());
		}
		assertCode(255013, p, "k");
		assertFalse(p.loadObject("k", new Lines()));
		try {
			// A 5-byte key is rejected already in the constructor.
			new SDMPersistence(prefs, log, new byte[5], "AES");
			fail();
		} catch (SDMPersistenceException e) {
			assertEquals(255003, e.getErrorCode());
		}
		// Without a folder path preference, construction fails with 255001.
		prefs.values.remove("SDM_PERSISTENCE_FOLDER_PATH");
		try {
			new SDMPersistence(prefs, log);
			fail();
		} catch (SDMPersistenceException e) {
			assertEquals(255001, e.getErrorCode());
		}
	}

	@Test
	public void preferenceChangesTakeEffect() throws Exception {
		SDMPersistence p = new SDMPersistence(prefs, log, SDMPersistence.generateSecretKey(), "AES");
		// Secure mode is off at first, so this data is stored in plain form even though a key was
		// given.
		p.storeRawData("plain", new byte[] { 1 });
		prefs.change("SDM_LOG_LEVEL", 1);
		// Turning secure mode on through the listener removes the plain file; a performance
		// message then shows the next store running in secure mode.
		prefs.change("SDM_PERSISTENCE_SECUREMODE", Boolean.TRUE);
		assertFalse(new File(folder, "plain").exists());
		p.storeRawData("sec", new byte[] { 2 });
		assertTrue(log.perf.contains("Stream storing with key 'sec' in secure mode started"));

		File moved = new File(tmp.getRoot(), "moved");
		// Changing the folder path moves the existing secure file into the new folder, where it
		// can still be loaded.
		prefs.change("SDM_PERSISTENCE_FOLDER_PATH", moved.getPath());
		assertArrayEquals(new byte[] { 2 }, p.loadRawData("sec"));
		assertTrue(new File(moved, "sec#S").exists());

		// Turning secure mode off leaves the moved folder empty.
		prefs.change("SDM_PERSISTENCE_SECUREMODE", Boolean.FALSE);
		assertEquals(0, moved.list().length);
	}

	/**
	 * Expects loadDataStream to fail with exactly the given error code.
	 */
	private static void assertCode(int code, SDMPersistence p, String key) {
		try {
			p.loadDataStream(key);
			fail();
		} catch (SDMPersistenceException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			out.write(c);
		}
		return out.toByteArray();
	}

	/**
	 * read appends to the current list, so loads need a new instance to compare whole contents.
	 */
	static class Lines implements ISDMPersistable {
		final List<String> lines = new ArrayList<String>();

		Lines(String... lines) {
			for (String l : lines) {
				this.lines.add(l);
			}
		}

		@Override
		public void write(BufferedWriter writer) throws Exception {
			for (String l : lines) {
				writer.write(l);
				writer.newLine();
			}
		}

		@Override
		public void read(BufferedReader reader) throws Exception {
			String l;
			while ((l = reader.readLine()) != null) {
				lines.add(l);
			}
		}
	}

	/**
	 * Same line format as Lines, so it can be stored as a cache.
	 */
	static class Cache extends Lines implements ISDMCache {
		Cache(String... lines) {
			super(lines);
		}
	}

	static class Prefs implements ISDMPreferences {
		final Map<String, Object> values = new HashMap<String, Object>();
		final Map<String, ISDMPreferenceChangeListener> listeners = new HashMap<String, ISDMPreferenceChangeListener>();

		/**
		 * Throws for an absent key or a value of the wrong type; a stored null counts as present
		 * and is returned.
		 */
		private Object get(String key, Class<?> type) throws SDMPreferencesException {
			Object v = values.get(key);
			if (!values.containsKey(key) || (v != null && !type.isInstance(v))) {
				throw new SDMPreferencesException(key);
			}
			return v;
		}

		/**
		 * Stores the value first, then notifies the one listener registered for that key. A later
		 * registration for the same key replaces the earlier listener.
		 */
		void change(String key, Object value) {
			values.put(key, value);
			if (listeners.containsKey(key)) {
				listeners.get(key).onPreferenceChanged(key, value);
			}
		}

		@Override
		public Integer getIntPreference(String key) throws SDMPreferencesException {
			return (Integer) get(key, Integer.class);
		}

		@Override
		public String getStringPreference(String key) throws SDMPreferencesException {
			return (String) get(key, String.class);
		}

		@Override
		public Boolean getBooleanPreference(String key) throws SDMPreferencesException {
			return (Boolean) get(key, Boolean.class);
		}

		@Override
		public void registerPreferenceChangeListener(String key, ISDMPreferenceChangeListener listener) {
			listeners.put(key, listener);
		}
	}

	/**
	 * All levels are discarded except performance messages, which are collected in perf for
	 * assertions.
	 */
	static class Log implements ISDMLogger {
		final List<String> perf = new ArrayList<String>();

		public void e(String tag, String message) {
		}

		public void e(String tag, String message, Throwable t) {
		}

		public void wtf(String tag, String message, Throwable t) {
		}

		public void w(String tag, String message) {
		}

		public void i(String tag, String message) {
		}

		public void d(String tag, String message) {
		}

		public void p(String tag, String message) {
			perf.add(message);
		}
	}
}
