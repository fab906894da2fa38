package com.sap.smp.client.supportability;

/**
 * Sends an upload's content to its server and reports the outcome to the listener.
 */
public interface SupportabilityUploader {
	void upload(String contentType, byte[] content, UploadListener listener);
}
