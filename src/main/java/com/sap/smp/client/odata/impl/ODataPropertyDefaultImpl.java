package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataProperty;

/**
 * A named property holding a value, which is null until one is set.
 */
public class ODataPropertyDefaultImpl implements ODataProperty {

	private static final long serialVersionUID = 1L;

	private final String name;
	private Object value;

	public ODataPropertyDefaultImpl(final String name) {
		this.name = name;
	}

	public ODataPropertyDefaultImpl(final String name, final Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(final Object value) {
		this.value = value;
	}
}
