package com.sap.smp.client.odata.impl;

import java.io.Serializable;
import java.util.List;

/**
 * A value of an enumeration type, with the names of all the type's members.
 */
public class ODataEnumDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String localName;
	private final String qualifiedName;
	private final String value;
	private final List<String> members;
	private final boolean isFlags;

	public ODataEnumDefaultImpl(final String localName, final String qualifiedName, final String value,
			final List<String> members, final boolean isFlags) {
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		this.value = value;
		this.members = members;
		this.isFlags = isFlags;
	}
}
