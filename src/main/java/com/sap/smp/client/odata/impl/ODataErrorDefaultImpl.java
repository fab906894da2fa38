package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataError;

/**
 * An error sent by the service: its code and its message.
 */
public class ODataErrorDefaultImpl implements ODataError {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String message;

	public ODataErrorDefaultImpl(final String code, final String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
