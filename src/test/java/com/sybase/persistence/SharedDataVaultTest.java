/*
 * Tests the vault kind that keeps its rows in another app behind DataVaultProvider, reached
 * through the content resolver, and the static DataVault API that chooses it. installProvider
 * registers the provider's package with Robolectric's package manager and sets the provider up
 * under its authority; init fails with code 100 until that is done. The tests cover the static
 * create, get and delete calls, that stored names are not kept as plain text, and reading a vault
 * written in an earlier row layout, which is converted on unlock.
 */
package com.sybase.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.sybase.dataprovider.DataVaultProvider;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDataVaultTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		VaultTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Without these two steps, init throws code 100, as initWithoutTheProviderAppFailsWithCode100
	 * shows.
	 */
	private void installProvider() {
		PackageInfo info = new PackageInfo();
		info.packageName = DataVaultProvider.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(DataVaultProvider.class, DataVaultProvider.AUTHORITY);
	}

	@Test
	public void sharedVaultThroughTheStaticApi() {
		installProvider();
		DataVault.init(app);
		assertFalse(DataVault.vaultExists("shared"));
		DataVault vault = DataVault.createVault("shared", "pw".toCharArray());
		// With the provider present, the static createVault returns the shared kind of vault.
		assertTrue(vault instanceof SharedDataVault);
		vault.setString("token", "abc");
		vault.lock();
		try {
			vault.unlock("bad".toCharArray());
			fail();
		} catch (DataVaultException e) {
			assertEquals(4, e.getErrorCode());
		}
		// A second handle from getVault unlocks with the same password and reads what the first
		// handle wrote.
		DataVault again = DataVault.getVault("shared");
		again.unlock("pw".toCharArray());
		assertEquals("abc", again.getString("token"));

		// The provider holds the rows, names and values encrypted.
		Cursor rows = app.getContentResolver().query(Uri.parse("content://" + DataVaultProvider.AUTHORITY + "/v2"),
				new String[] { "item_key", "is_config" }, "vault_id = ? and is_config = 2", new String[] { "shared" }, null);
		// Rows with is_config 2 hold data, as in putLegacyRow, where settings use 1. Exactly one
		// such row exists, and its item_key is not the plain name.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertFalse("token".equals(rows.getString(0)));
		rows.close();

		DataVault.deleteVault("shared");
		assertFalse(DataVault.vaultExists("shared"));
	}

	@Test
	public void initWithoutTheProviderAppFailsWithCode100() {
		try {
			DataVault.init(app);
			fail();
		} catch (DataVaultException e) {
			assertEquals(100, e.getErrorCode());
		}
		try {
			// A failed init leaves the API unusable: getVault then throws code 0.
			DataVault.getVault("shared");
			fail();
		} catch (DataVaultException e) {
			assertEquals(0, e.getErrorCode());
		}
		installProvider();
		DataVault.init(app);
		// A null password is accepted, and a name never set reads as null.
		assertNull(DataVault.createVault("shared", null).getString("none"));
	}

	/**
	 * Inserts a raw row at the provider's base URI, bypassing the vault, under vault id old.
	 */
	private void putLegacyRow(String key, byte[] value, int type) {
		ContentValues cv = new ContentValues();
		cv.put("vault_id", "old");
		cv.put("item_key", key);
		cv.put("item_value", value);
		cv.put("is_config", type);
		app.getContentResolver().insert(Uri.parse("content://" + DataVaultProvider.AUTHORITY), cv);
	}

	@Test
	public void vaultOfTheEarlierFormatIsMigratedOnUnlock() {
		installProvider();
		byte[] salt = "legacy-salt".getBytes(StandardCharsets.UTF_8);
		// Builds an earlier-format vault by hand. The key comes from pw and the stored salt
		// through PBKDF2 with HMAC-SHA1. A Check row and one data value are encrypted under that
		// key, and the retry limit is stored as an entry value.
		SecretKey key = new EncryptionKeyDerivation("PBKDF2WithHmacSHA1", 10000, 256, "AES").derive("pw".toCharArray(), salt);
		EncryptionHelper helper = new EncryptionHelper("AES/CBC/PKCS5Padding");
		putLegacyRow("Salt", salt, 1);
		putLegacyRow("Check", helper.encryptWithInternalIv(key, "old".getBytes(StandardCharsets.UTF_8)), 1);
		putLegacyRow("RetryLimit", LowLevelStorage.longToEntryValue(3), 1);
		putLegacyRow("token", helper.encryptWithInternalIv(key, "abc".getBytes(StandardCharsets.UTF_8)), 2);

		DataVault.init(app);
		assertTrue(DataVault.vaultExists("old"));
		DataVault vault = DataVault.getVault("old");
		assertTrue(vault.isLocked());
		// The retry limit is read from the earlier-format setting row before any unlock.
		assertEquals(3, vault.getRetryLimit());
		try {
			vault.unlock("bad".toCharArray());
			fail();
		} catch (DataVaultException e) {
			assertEquals(4, e.getErrorCode());
		}
		// A wrong password first gives code 4 and does not spoil the vault. The right one then
		// opens it and reads the value stored under the old key.
		vault.unlock("pw".toCharArray());
		assertEquals("abc", vault.getString("token"));
		assertEquals(3, vault.getRetryLimit());
		// After unlock, the provider's existence URI for vault old reports the type string 0.
		assertEquals("0", app.getContentResolver().getType(Uri.parse("content://" + DataVaultProvider.AUTHORITY + "/existence/old")));
		vault.lock();
		// Opening again runs on the rows as they were left by the first unlock, so the password
		// and the value must still work.
		vault.unlock("pw".toCharArray());
		assertEquals("abc", vault.getString("token"));
	}
}
