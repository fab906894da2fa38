package com.sap.mobile.lib.sdmpersistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.sap.mobile.lib.supportability.ISDMLogger;

/**
 * Encrypts and decrypts the files of SDMPersistence's secure mode with one secret key. A mode that
 * needs an initialisation vector gets a new one for each stream, written ahead of the data.
 */
class SDMEncryptDecrypt
{
	private final SecretKey key;
	private final String transformation;
	
	/**
	 * @param transformation
	 *            cipher transformation; null uses the key's algorithm with the provider's default mode
	 *            and padding.
	 * @param logger
	 *            unused: failures reach the caller, which logs them.
	 */
	SDMEncryptDecrypt(SecretKey key, String transformation, ISDMLogger logger) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		this.key = key;
		this.transformation = transformation != null ? transformation : key.getAlgorithm();
		// An unknown transformation or a key that does not fit it fails here, not at the first store.
		Cipher.getInstance(this.transformation).init(Cipher.ENCRYPT_MODE, key);
	}
	
	/**
	 * @return a stream that encrypts what is written to it into <code>out</code>; closing it writes the
	 *         last block and closes <code>out</code>.
	 */
	OutputStream encryptStream(OutputStream out) throws IOException, GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = cipher.getIV();
		out.write(iv == null ? 0 : iv.length);
		if (iv != null)
		{
			out.write(iv);
		}
		return new CipherOutputStream(out, cipher);
	}
	
	/**
	 * Reads and decrypts all of <code>in</code> before it returns, since SDMPersistence closes the file
	 * as soon as this returns. A wrong key or damaged data fails here.
	 * 
	 * @return the plain data
	 */
	InputStream decryptStream(InputStream in) throws IOException, GeneralSecurityException
	{
		int ivLength = in.read();
		if (ivLength < 0)
		{
			throw new IOException("Encrypted data is empty");
		}
		Cipher cipher = Cipher.getInstance(transformation);
		if (ivLength == 0)
		{
			cipher.init(Cipher.DECRYPT_MODE, key);
		}
		else
		{
			byte[] iv = new byte[ivLength];
			new DataInputStream(in).readFully(iv);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		}
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			byte[] part = cipher.update(buffer, 0, n);
			if (part != null)
			{
				plain.write(part);
			}
		}
		plain.write(cipher.doFinal());
		return new ByteArrayInputStream(plain.toByteArray());
	}
}
