/*
 * Pairs a list of simple values with the single EDM type they all share; the constructor keeps the
 * caller's list itself, so later changes to that list show through here.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A collection of simple values of one EDM type.
 */
public class ODataValueCollectionDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Object> values;
	private final ODataMetaProperty.EDMType type;

	public ODataValueCollectionDefaultImpl(final List<Object> values, final ODataMetaProperty.EDMType type) {
		this.values = values;
		this.type = type;
	}
}
