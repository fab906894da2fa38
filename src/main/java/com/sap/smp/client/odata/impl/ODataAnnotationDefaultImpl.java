/*
 * Holds one applied annotation: the term it uses, its value and its qualifier, each fixed by the
 * constructor and stored as given.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;

/**
 * A term applied with a value and an optional qualifier.
 */
public class ODataAnnotationDefaultImpl implements ODataMetaAnnotation {

	private static final long serialVersionUID = 1L;

	private final ODataMetaAnnotationTerm term;
	private final Object value;
	private final String qualifier;

	public ODataAnnotationDefaultImpl(final ODataMetaAnnotationTerm term, final Object value, final String qualifier) {
		this.term = term;
		this.value = value;
		this.qualifier = qualifier;
	}
}
