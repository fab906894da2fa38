package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataGuid;

import java.io.Serializable;

/**
 * A GUID held as its 16 bytes.
 */
public class ODataGuidDefaultImpl implements ODataGuid, Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] binary;

	private ODataGuidDefaultImpl(final byte[] binary) {
		this.binary = binary;
	}

	/**
	 * The bytes are copied, so later changes to the caller's array do not show.
	 */
	public static ODataGuid initWithBinary(final byte[] binary) {
		return new ODataGuidDefaultImpl(binary.clone());
	}

	@Override
	public byte[] guidAsBinary() {
		return binary.clone();
	}
}
