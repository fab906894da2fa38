package com.sap.smp.client.supportability;

/**
 * Hears the outcome of a client log upload.
 */
public interface UploadListener {
	void onUploadSuccess();

	/**
	 * @param statusCode the server's HTTP status, or 0 when no answer came
	 * @param message what went wrong
	 */
	void onUploadFailure(int statusCode, String message);
}
