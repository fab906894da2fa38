/*
 * Derives symmetric keys from a password and salt using a password-based key factory, and
 * describes its own settings so that the same derivation can be found again later. The settings
 * are the factory algorithm, the iteration count, the key length and the target key algorithm. The
 * constructor resolves the factory once. derive() runs the factory and relabels the result under
 * the target algorithm. equals(), hashCode() and fingerprint() all use exactly these four
 * settings, so two instances built with the same arguments compare equal and give the same
 * fingerprint.
 */
package com.sybase.persistence;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is an encapsulation of the steps required to compute encryption keys based on user passwords.
 */
final class EncryptionKeyDerivation {

    private static final String ERR_MSG_CRYPTO_INIT_FAILURE = "Failure initializing necessary cryptographic components";
    private static final String ERR_MSG_KEY_GENERATION_FAILED = "Key could not be generated";
    private final SecretKeyFactory secretKeyFactory;
    private final int iterationCount;
    private final int keyLength;
    private final String algorithm;

    EncryptionKeyDerivation(String keyAlgorithm, int iterationCount,
                            int keyLengthInBits, String algorithm) {
        try {
            // An unknown factory algorithm is rethrown as DataVaultException, which needs no
            // throws clause here, so a bad name fails at construction rather than at the first
            // derive().
            this.secretKeyFactory = SecretKeyFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new DataVaultException(ERR_MSG_CRYPTO_INIT_FAILURE, 0, e);
        }
        this.iterationCount = iterationCount;
        this.keyLength = keyLengthInBits;
        this.algorithm = algorithm;
    }

    @Override
    public int hashCode() {
        // Uses the standard 31-multiplier combination over the same four values that equals()
        // compares, which keeps the two methods consistent.
        int result = secretKeyFactory.getAlgorithm().hashCode();
        result = 31 * result + iterationCount;
        result = 31 * result + keyLength;
        result = 31 * result + algorithm.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (this == o) {
            equal = true;
        } else if (o != null && getClass() == o.getClass()) {
            final EncryptionKeyDerivation that = (EncryptionKeyDerivation) o;
            // The int fields are compared first, and the string comparisons run only when both of
            // them match.
            if ((iterationCount == that.iterationCount) && (keyLength == that.keyLength)) {
                if (secretKeyFactory.getAlgorithm().equals(that.secretKeyFactory.getAlgorithm())) {
                    equal = algorithm.equals(that.algorithm);
                }
            }
        }

        return equal;
    }

    /**
     * Derive an encryption key based on the given password and salt.
     * If no password is given, the salt itself is used as the password.
     * @param password password to derive key from
     * @param salt salt to derive key from
     * @return the derived key
     */
    SecretKey derive(char[] password, byte[] salt) {
        final SecretKey secretKey;
        try {
            // A null or empty password is replaced by the salt, one char per byte; for example,
            // byte 0x41 becomes 'A', and a negative byte sign-extends, so -1 becomes 0xFFFF. A
            // null salt fails here with a NullPointerException.
            if ((password == null) || (password.length == 0)) {
                password = new char[salt.length];
                for (int i = 0; i < salt.length; i++) {
                    password[i] = (char) salt[i];
                }
            }
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, iterationCount, keyLength);
            secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
            // clearPassword wipes the spec's own copy of the characters; the array that was passed
            // in is not changed by this method.
            pbeKeySpec.clearPassword();
        } catch (InvalidKeySpecException e) {
            throw new DataVaultException(ERR_MSG_KEY_GENERATION_FAILED, 0, e);
        }
        // The derived bytes are re-wrapped under the configured algorithm name so that the key can
        // be used directly with ciphers of that algorithm rather than as a factory-specific key.
        return new SecretKeySpec(secretKey.getEncoded(), algorithm);
    }

    byte[] fingerprint() {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final Charset utf8 = Charset.forName("UTF-8");
            // The settings are hashed in a fixed order as UTF-8 text, with the numbers in decimal
            // and no separator; an iteration count of 1000 contributes the characters "1000".
            md5.update(secretKeyFactory.getAlgorithm().getBytes(utf8));
            md5.update(Integer.toString(iterationCount).getBytes(utf8));
            md5.update(Integer.toString(keyLength).getBytes(utf8));
            md5.update(algorithm.getBytes(utf8));
            // Returns the 16-byte MD5 digest, which is compared by Gatekeeper against the
            // fingerprint stored for the vault.
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new DataVaultException(ERR_MSG_CRYPTO_INIT_FAILURE, 0, e);
        }
    }
}
