/*
 * Checks the vault's own data key through the byte-array and stream forms of encrypt and decrypt,
 * run under Robolectric. Each test starts from a new unlocked vault named crypt. setUp builds it
 * after VaultTestSupport has cleared the static vault state, so no handle or cached database
 * carries over from an earlier test. The stream forms return nothing and report only through an
 * EncrypDecryptListener. Outcome turns that callback into a blocking wait, so the assertions run
 * only after the listener has fired.
 */
package com.sybase.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataVaultEncryptionTest {

	private PrivateDataVault vault;

	@Before
	public void setUp() throws Exception {
		// Must run before init, so that init and createVault see cleared static fields rather than
		// the database and vault registry left by the previous test.
		VaultTestSupport.reset();
		PrivateDataVault.init(RuntimeEnvironment.getApplication());
		vault = PrivateDataVault.createVault("crypt", "pw".toCharArray());
	}

	/** Waits for one stream operation and keeps its outcome. */
	private static final class Outcome implements EncrypDecryptListener {
		/**
		 * Counts from one, so the first callback of either kind releases await.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Stays null on success, which lets a test assert that no failure arrived.
		 */
		DataVaultException failure;
		boolean success;

		@Override
		public void onSucces(InputStream in, OutputStream out) {
			// The field is set before countDown, and the latch makes writes made before countDown
			// visible after await returns, even when the listener runs on another thread.
			success = true;
			done.countDown();
		}

		@Override
		public void onFailure(InputStream in, OutputStream out, DataVaultException e) {
			failure = e;
			done.countDown();
		}

		Outcome await() throws InterruptedException {
			// Fails the test after 20 seconds without a callback instead of hanging. Returning
			// this allows chained reads such as enc.await().success.
			assertTrue("listener not called", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Test
	public void bytesRoundTripWithTheVaultsKey() {
		byte[] plain = "card 4711".getBytes();
		byte[] encrypted = vault.encrypt(plain);
		assertFalse(Arrays.equals(plain, encrypted));
		// Two encryptions of the same bytes differ, so cipher texts cannot be compared to tell
		// whether two plain values are equal.
		assertFalse(Arrays.equals(encrypted, vault.encrypt(plain)));
		assertArrayEquals(plain, vault.decrypt(encrypted));
		// Null in gives null out, not an exception.
		assertNull(vault.encrypt((byte[]) null));
		// The key is kept in the vault, so a reopened vault decrypts what an earlier one encrypted.
		vault.lock();
		vault.unlock("pw".toCharArray());
		vault.modifyPassword("pw2".toCharArray());
		assertArrayEquals(plain, PrivateDataVault.getVault("crypt").decrypt(encrypted));
		try {
			// Forty zero bytes are not output of encrypt, so decrypt throws code 0 instead of
			// returning bytes.
			vault.decrypt(new byte[40]);
			fail();
		} catch (DataVaultException e) {
			assertEquals(0, e.getErrorCode());
		}
	}

	@Test
	public void keyCannotBeLoadedFromALockedVault() {
		vault.lock();
		try {
			// Even encrypt, which reads no stored value, needs the key, so on a locked vault it
			// throws code 8, the same code reads get.
			vault.encrypt(new byte[] { 1 });
			fail();
		} catch (DataVaultException e) {
			assertEquals(8, e.getErrorCode());
		}
	}

	@Test
	public void streamLargerThanOneChunkRoundTrips() throws Exception {
		// 100 KiB plus 5 bytes is larger than one chunk and of odd length, so the last piece read
		// is a short one.
		byte[] plain = new byte[100 * 1024 + 5];
		// The fixed seed makes the data the same on every run.
		new Random(7).nextBytes(plain);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		Outcome enc = new Outcome();
		vault.encrypt(new ByteArrayInputStream(plain), encrypted, enc);
		assertTrue(enc.await().success);
		// Encryption adds bytes of its own, so the output is longer than the 102405 input bytes.
		assertTrue(encrypted.size() > plain.length);

		// A source that does not report available bytes, as many streams don't, is read to its end.
		final ByteArrayInputStream bytes = new ByteArrayInputStream(encrypted.toByteArray());
		// Only read is overridden, so available() keeps InputStream's default of 0. A decrypt loop
		// that stopped on that value would end early here.
		InputStream source = new InputStream() {
			@Override
			public int read() {
				return bytes.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return bytes.read(b, off, len);
			}
		};
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		Outcome dec = new Outcome();
		vault.decrypt(source, decrypted, dec);
		assertNull(dec.await().failure);
		assertArrayEquals(plain, decrypted.toByteArray());
	}

	@Test
	public void damagedStreamReachesTheListenerAsFailure() throws Exception {
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		Outcome enc = new Outcome();
		vault.encrypt(new ByteArrayInputStream(new byte[1000]), encrypted, enc);
		enc.await();
		byte[] damaged = encrypted.toByteArray();
		// Flipping bits in the last byte must come back through onFailure with code 6, not as a
		// success or an exception from the call.
		damaged[damaged.length - 1] ^= 0x55;
		Outcome dec = new Outcome();
		vault.decrypt(new ByteArrayInputStream(damaged), new ByteArrayOutputStream(), dec);
		assertEquals(6, dec.await().failure.getErrorCode());

		Outcome truncated = new Outcome();
		// The first 100 bytes are untouched by the flip, since the cipher text is over 1000 bytes
		// long, so this is a valid but cut-short stream. It also gets code 6.
		vault.decrypt(new ByteArrayInputStream(Arrays.copyOf(damaged, 100)), new ByteArrayOutputStream(), truncated);
		assertEquals(6, truncated.await().failure.getErrorCode());
	}
}
