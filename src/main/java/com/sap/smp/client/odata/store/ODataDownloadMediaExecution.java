package com.sap.smp.client.odata.store;

import java.net.URL;

/**
 * A scheduled media download and its state.
 */
public interface ODataDownloadMediaExecution {

	public static enum Status {
		InProgress, Success, Error, Canceled, Complete
	}

	String getUniqueId();

	Status getStatus();

	URL getURL();

	void cancelExecution();
}
