package com.dorvodor.mutils.common;

/**
 * Hears the outcome of an operation started from the UI; operation is an {@link Operation} value.
 */
public interface UIListener {
	void onRequestSuccess(int operation);

	void onRequestError(int operation, String message);
}
