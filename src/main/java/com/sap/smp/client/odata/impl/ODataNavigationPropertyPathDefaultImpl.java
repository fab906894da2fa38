package com.sap.smp.client.odata.impl;

import java.io.Serializable;

/**
 * A path to a navigation property, as written in the metadata.
 */
public class ODataNavigationPropertyPathDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	public ODataNavigationPropertyPathDefaultImpl(final String path) {
		this.path = path;
	}
}
