package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPayload;

/**
 * A raw value ($value) as the text the service sent.
 */
public class ODataRawValueDefaultImpl implements ODataPayload {

	private static final long serialVersionUID = 1L;

	private final String value;

	public ODataRawValueDefaultImpl(final String value) {
		this.value = value;
	}

	/**
	 * The text of the value.
	 */
	public String getValue() {
		return value;
	}
}
