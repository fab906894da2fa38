package com.sap.smp.client.supportability;

/**
 * Hears that the client logs have been wiped.
 */
public interface WipeLogListener {
	void onFinished();
}
