/*
 * Runs a javax.crypto Cipher for the data vault in two encodings. Strings are Base64 text
 * encrypted under a caller-given IV. Byte arrays carry a fresh random IV as their first bytes.
 * Every path goes through run, which builds a new Cipher for each call and turns any
 * GeneralSecurityException into a DataVaultException with code 0.
 */
package com.sybase.persistence;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts with one cipher transformation. With an external IV the result is deterministic, so an
 * encrypted entry name can serve as a lookup key; with an internal IV a random IV is generated and put in front of
 * the cipher text.
 */
final class EncryptionHelper {

	private static final String ERR_MSG_ENCRYPTION_FAILED = "Encryption failed";
	private static final String ERR_MSG_DECRYPTION_FAILED = "Decryption failed";
	/**
	 * IV_SIZE is both the IV length and the offset where the cipher text starts in internal-IV
	 * output.
	 */
	private static final int IV_SIZE = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String transformation;
	private final SecureRandom random = new SecureRandom();

	EncryptionHelper(String transformation) {
		this.transformation = transformation;
	}

	String encryptWithExternalIv(SecretKey key, byte[] iv, String plainText) {
		// A null input gives null back without touching the cipher; the other three public methods
		// do the same.
		if (plainText == null) return null;
		final byte[] out = run(Cipher.ENCRYPT_MODE, key, iv, plainText.getBytes(UTF8), 0, ERR_MSG_ENCRYPTION_FAILED);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	String decryptWithExternalIv(SecretKey key, byte[] iv, String cipherText) {
		if (cipherText == null) return null;
		final byte[] in;
		try {
			in = Base64.decode(cipherText, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is reported like a failed decryption, with error code 0 and the
			// parse error as cause.
			throw new DataVaultException(ERR_MSG_DECRYPTION_FAILED, 0, e);
		}
		return new String(run(Cipher.DECRYPT_MODE, key, iv, in, 0, ERR_MSG_DECRYPTION_FAILED), UTF8);
	}

	byte[] encryptWithInternalIv(SecretKey key, byte[] plain) {
		if (plain == null) return null;
		final byte[] iv = new byte[IV_SIZE];
		random.nextBytes(iv);
		final byte[] cipherText = run(Cipher.ENCRYPT_MODE, key, iv, plain, 0, ERR_MSG_ENCRYPTION_FAILED);
		// copyOf puts the IV in front and leaves room behind it; for 16 bytes of cipher text, out
		// is 32 bytes, with the IV at 0-15 and the cipher text at 16-31.
		final byte[] out = Arrays.copyOf(iv, IV_SIZE + cipherText.length);
		System.arraycopy(cipherText, 0, out, IV_SIZE, cipherText.length);
		return out;
	}

	byte[] decryptWithInternalIv(SecretKey key, byte[] encrypted) {
		if (encrypted == null) return null;
		// An input shorter than 16 bytes cannot hold an IV, so it is rejected before any Cipher is
		// made.
		if (encrypted.length < IV_SIZE) throw new DataVaultException(ERR_MSG_DECRYPTION_FAILED, 0);
		// The IV is read back from the first 16 bytes, and run decrypts only what follows,
		// starting at offset IV_SIZE.
		return run(Cipher.DECRYPT_MODE, key, Arrays.copyOf(encrypted, IV_SIZE), encrypted, IV_SIZE, ERR_MSG_DECRYPTION_FAILED);
	}

	private byte[] run(int mode, SecretKey key, byte[] iv, byte[] in, int offset, String errorMessage) {
		try {
			// A new Cipher on each call means no cipher state is shared between calls or threads
			// that use this helper.
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(in, offset, in.length - offset);
		} catch (GeneralSecurityException e) {
			throw new DataVaultException(errorMessage, 0, e);
		}
	}
}
