/*
 * Drives the private vault through its lifecycle: typed values, locking and reopening, password
 * changes, the retry limit, password policy codes, the lock timeout, expiry, deletion and the
 * separation of vaults. Each test clears static state with VaultTestSupport and calls init again,
 * so only what the vault wrote to storage outlives a reset; one test uses this as a process
 * restart. The instrumented package lets Robolectric shadow the vault classes' reads of the system
 * clock, so ShadowSystemClock can move time for the timeout and expiry tests without waiting.
 * Failures are checked by DataVaultException error code.
 */
package com.sybase.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sybase.persistence")
public class PrivateDataVaultTest {

	private static final String ID = "app.store";

	@Before
	public void setUp() throws Exception {
		VaultTestSupport.reset();
		PrivateDataVault.init(RuntimeEnvironment.getApplication());
	}

	private static char[] pw(String s) {
		return s.toCharArray();
	}

	private static void expectCode(int code, DataVaultException e) {
		// The exception message becomes the assertion message, so an unexpected code also shows
		// why the call failed.
		assertEquals(e.getMessage(), code, e.getErrorCode());
	}

	@Test
	public void valuesSurviveLockUnlockAndANewProcess() throws Exception {
		assertFalse(PrivateDataVault.vaultExists(ID));
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("Secret1"));
		assertFalse(vault.isLocked());
		// A non-ASCII character checks that strings come back from storage with their encoding
		// intact.
		vault.setString("user", "Zo\u00eb");
		vault.setValue("blob", new byte[] { 0, 1, 2, (byte) 255 });
		vault.setString("gone", "x");
		vault.deleteValue("gone");
		Map<String, Integer> names = new HashMap<String, Integer>();
		// The deleted name gone must not be listed, so the map holds exactly user and blob, each
		// with the type number asserted below.
		for (DataVault.DVDataName n : vault.getDataNames()) names.put(n.getName(), n.getType());
		assertEquals(2, names.size());
		assertEquals(Integer.valueOf(2), names.get("user"));
		assertEquals(Integer.valueOf(3), names.get("blob"));
		// A deleted name reads as null, not as an exception.
		assertNull(vault.getString("gone"));
		// A string and a binary value under one name replace each other.
		vault.setValue("user2", new byte[] { 1 });
		vault.setString("user2", "text");
		assertNull(vault.getValue("user2"));
		assertEquals("text", vault.getString("user2"));

		vault.lock();
		assertTrue(vault.isLocked());
		try {
			vault.getString("user");
			fail();
		} catch (DataVaultException e) {
			expectCode(8, e);
		}
		// Locking does not unregister the handle: getVault still returns the same object.
		assertSame(vault, PrivateDataVault.getVault(ID));

		// A new process: nothing cached, the rows are read back from SQLite.
		VaultTestSupport.reset();
		PrivateDataVault.init(RuntimeEnvironment.getApplication());
		assertTrue(PrivateDataVault.vaultExists(ID));
		PrivateDataVault reopened = PrivateDataVault.getVault(ID);
		// The reset emptied the registry, so getVault builds a new handle, and the new handle
		// starts locked.
		assertNotSame(vault, reopened);
		assertTrue(reopened.isLocked());
		reopened.unlock(pw("Secret1"));
		assertEquals("Zo\u00eb", reopened.getString("user"));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, reopened.getValue("blob"));
	}

	@Test
	public void wrongPasswordsCountUntilTheRetryLimitDeletesTheVault() {
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("right"));
		vault.setString("k", "v");
		// The limit is set while unlocked and then read back after lock, so it stays readable on a
		// locked vault.
		vault.setRetryLimit(2);
		vault.lock();
		assertEquals(2, vault.getRetryLimit());
		// Trace with limit 2: a wrong password gives code 4, a right one resets the count, and a
		// second wrong password again gives code 4 with the vault still present. Below, another
		// wrong password gives code 4. By the one after that, code 3 is thrown and the vault no
		// longer exists.
		for (int i = 0; i < 2; i++) {
			try {
				vault.unlock(pw("wrong"));
				fail();
			} catch (DataVaultException e) {
				expectCode(4, e);
			}
			// A success in between starts the count again.
			if (i == 0) {
				vault.unlock(pw("right"));
				vault.lock();
			}
		}
		assertTrue(PrivateDataVault.vaultExists(ID));
		try {
			vault.unlock(pw("wrong"));
			fail();
		} catch (DataVaultException e) {
			expectCode(4, e);
		}
		try {
			vault.unlock(pw("wrong"));
			fail();
		} catch (DataVaultException e) {
			expectCode(3, e);
		}
		assertFalse(PrivateDataVault.vaultExists(ID));
		try {
			// The handle outlives the deleted vault, but even the right password now fails with
			// code 3.
			vault.unlock(pw("right"));
			fail();
		} catch (DataVaultException e) {
			expectCode(3, e);
		}
	}

	@Test
	public void changedPasswordReplacesTheOldOneAndKeepsTheData() {
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("first"));
		vault.setString("k", "v");
		// The one-argument form is used on the unlocked vault without the old password. The
		// two-argument form below is called on a locked vault and checks the old password,
		// refusing a wrong one with code 4 like unlock.
		vault.modifyPassword(pw("second"));
		vault.lock();
		try {
			vault.unlock(pw("first"));
			fail();
		} catch (DataVaultException e) {
			expectCode(4, e);
		}
		vault.unlock(pw("second"));
		assertEquals("v", vault.getString("k"));
		vault.lock();
		try {
			vault.modifyPassword(pw("wrong"), pw("third"));
			fail();
		} catch (DataVaultException e) {
			expectCode(4, e);
		}
		vault.modifyPassword(pw("second"), pw("third"));
		vault.lock();
		vault.unlock(pw("third"));
		assertEquals("v", vault.getString("k"));
		assertFalse(vault.isDefaultPasswordUsed());
	}

	@Test
	public void passwordPolicyRefusesPasswordsThatBreakItWithTheirCode() {
		// A null password gives the default password, which the policy below then forbids.
		PrivateDataVault vault = PrivateDataVault.createVault(ID, null);
		assertTrue(vault.isDefaultPasswordUsed());
		DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();
		policy.setIsDefaultPasswordAllowed(false);
		policy.setMinLength(6);
		policy.setHasDigits(true);
		policy.setHasUpper(true);
		policy.setHasLower(true);
		policy.setHasSpecial(true);
		policy.setMinUniqueChars(6);
		vault.setPasswordPolicy(policy);
		assertEquals(policy, vault.getPasswordPolicy());
		// Each string breaks the policy in one way, and the expected code is 50 plus its index.
		// The empty string gets 50. Ab1! has 4 characters and gets 51. Abcdef! lacks a digit (52),
		// abcde1! an upper-case letter (53), ABCDE1! a lower-case one (54) and Abcde12 a special
		// character (55). Aa1!Aa1! has only 4 distinct characters and gets 56.
		String[] bad = { "", "Ab1!", "Abcdef!", "abcde1!", "ABCDE1!", "Abcde12", "Aa1!Aa1!" };
		for (int i = 0; i < bad.length; i++) {
			try {
				vault.modifyPassword(pw(bad[i]));
				fail(bad[i]);
			} catch (DataVaultException e) {
				expectCode(50 + i, e);
			}
		}
		// Seven distinct characters, covering digit, upper, lower and special, so every rule is
		// met.
		vault.modifyPassword(pw("Abcde1!"));
		vault.lock();
		vault.unlock(pw("Abcde1!"));
		// A stricter policy makes the next unlock refuse the password that no longer fits.
		policy.setMinLength(8);
		vault.setPasswordPolicy(policy);
		vault.lock();
		try {
			vault.unlock(pw("Abcde1!"));
			fail();
		} catch (DataVaultException e) {
			// Seven characters against the new minimum of 8 gives the length code 51, as Ab1! did.
			expectCode(51, e);
		}
		assertTrue(vault.isLocked());
		try {
			// A negative retry limit in a policy is refused with code 4.
			policy.setRetryLimit(-1);
			vault.setPasswordPolicy(policy);
			fail();
		} catch (DataVaultException e) {
			expectCode(4, e);
		}
	}

	@Test
	public void lockTimeoutLocksTheVaultUnlessReset() {
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("pw"));
		// Trace with a 10-second timeout: 8 s pass, then the reset, and 8 more s is still under
		// 10. Three more makes 11 s since the reset, so the vault locks. Without the reset, 16 s
		// would already have locked it.
		vault.setLockTimeout(10);
		assertEquals(10, vault.getLockTimeout());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		vault.resetLockTimeout();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		assertFalse(vault.isLocked());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		assertTrue(vault.isLocked());
		try {
			vault.getString("k");
			fail();
		} catch (DataVaultException e) {
			expectCode(8, e);
		}
	}

	@Test
	public void expiredPasswordIsRefusedUntilItIsChanged() {
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("old"));
		DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();
		policy.setExpirationDays(1);
		vault.setPasswordPolicy(policy);
		vault.lock();
		// With expiry set to one day, 23 hours is still inside it. Two more hours is 25, past it,
		// and unlock then fails with code 57.
		ShadowSystemClock.advanceBy(Duration.ofHours(23));
		vault.unlock(pw("old"));
		vault.lock();
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		try {
			vault.unlock(pw("old"));
			fail();
		} catch (DataVaultException e) {
			expectCode(57, e);
		}
		// The two-argument form still accepts the expired password as the old one, so an expired
		// password can be replaced.
		vault.modifyPassword(pw("old"), pw("new"));
		vault.lock();
		vault.unlock(pw("new"));
		assertFalse(vault.isLocked());
	}

	@Test
	public void deletedVaultIsGoneForEveryHandle() {
		PrivateDataVault vault = PrivateDataVault.createVault(ID, pw("pw"));
		try {
			PrivateDataVault.createVault(ID, pw("pw"));
			fail();
		} catch (DataVaultException e) {
			// A second createVault for an existing id fails with code 1 instead of replacing the
			// vault.
			expectCode(1, e);
		}
		PrivateDataVault.deleteVault(ID);
		assertFalse(PrivateDataVault.vaultExists(ID));
		try {
			// After deleteVault, the handle made earlier fails with code 3, as does getVault. The
			// same id can then be created anew.
			vault.setString("k", "v");
			fail();
		} catch (DataVaultException e) {
			expectCode(3, e);
		}
		try {
			PrivateDataVault.getVault(ID);
			fail();
		} catch (DataVaultException e) {
			expectCode(3, e);
		}
		PrivateDataVault.createVault(ID, pw("pw")).setString("k", "v");
		assertTrue(PrivateDataVault.vaultExists(ID));
	}

	@Test
	public void entriesOfOneVaultStayApartFromAnother() {
		PrivateDataVault a = PrivateDataVault.createVault("a", pw("pw"));
		PrivateDataVault b = PrivateDataVault.createVault("b", pw("pw"));
		a.setString("k", "from a");
		b.setString("k", "from b");
		assertEquals("from a", a.getString("k"));
		// b sees only its own entry, though a holds the same name, and deleting a leaves b's value
		// in place.
		assertEquals(1, b.getDataNames().length);
		PrivateDataVault.deleteVault("a");
		assertEquals("from b", b.getString("k"));
	}
}
