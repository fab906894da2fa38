package com.sap.smp.client.odata.impl;

import java.io.Serializable;

/**
 * A path to a structural property, as written in the metadata.
 */
public class ODataPropertyPathDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	public ODataPropertyPathDefaultImpl(final String path) {
		this.path = path;
	}
}
