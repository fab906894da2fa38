package com.sap.smp.client.odata.store;

/**
 * A scheduled request: its state, and its response once there is one.
 */
public interface ODataRequestExecution {

	public static enum Status {
		Initialized, InProgress, Complete, Error, Canceled
	}

	String getUniqueId();

	Status getStatus();

	ODataRequestParam getRequest();

	ODataResponse getResponse();

	boolean isUpdated();

	void cancelExecution();
}
