package com.sap.smp.client.supportability;

import java.io.IOException;

/**
 * Sends an upload's content to its server and waits for the answer.
 */
public interface SupportabilityUploader {
	/**
	 * @return the server's HTTP status
	 * @throws IOException when no answer came
	 */
	int sendData(byte[] data, String contentType) throws IOException;
}
