package com.dorvodor.mutils.log;

import com.dorvodor.mutils.common.UIListener;
import com.sap.smp.client.supportability.UploadListener;

/**
 * Passes a log upload's outcome on to the UI listener, tagged with the operation's value.
 */
public class LogUploadListener implements UploadListener {
	private final int operation;
	private final UIListener uiListener;

	public LogUploadListener(int operation, UIListener uiListener) {
		this.operation = operation;
		this.uiListener = uiListener;
	}

	@Override
	public void onUploadSuccess() {
		TraceLog.d("Log upload succeeded");
		uiListener.onRequestSuccess(operation);
	}

	@Override
	public void onUploadFailure(int statusCode, String message) {
		TraceLog.e("Log upload failed: " + statusCode + " " + message);
		uiListener.onRequestError(operation, message);
	}
}
