package com.sybase.persistence;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Told when a stream encryption or decryption of a {@link DataVault} has finished.
 */
public interface EncrypDecryptListener {

	/**
	 * Called when the whole input stream has been transformed into the output stream.
	 * 
	 * @param inputStream The stream that was read.
	 * @param outputStream The stream that was written.
	 */
	void onSucces(InputStream inputStream, OutputStream outputStream);

	/**
	 * Called when the transformation has failed.
	 * 
	 * @param inputStream The stream that was read.
	 * @param outputStream The stream that was written.
	 * @param exception The cause of the failure.
	 */
	void onFailure(InputStream inputStream, OutputStream outputStream, DataVaultException exception);
}
