/*
 * Stores a vocabulary term's definition: every field is null until init sets all of them at once,
 * and a second init call replaces each one.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.List;
import java.util.Map;

/**
 * A vocabulary term, empty until init fills it.
 */
public class ODataAnnotationTermDefaultImpl implements ODataMetaAnnotationTerm {

	private static final long serialVersionUID = 1L;

	private String name;
	private String localName;
	private String qualifiedName;
	private ODataMetaProperty.EDMType type;
	private String typeName;
	private ODataMetaAnnotationTerm baseTerm;
	private Object defaultValue;
	private List<String> appliesTo;
	private Map<String, String> facets;
	private Map<AnnotationName, ODataMetaAnnotation> annotations;

	@Override
	public void init(final String name, final String localName, final String qualifiedName,
			final ODataMetaProperty.EDMType type, final String typeName, final ODataMetaAnnotationTerm baseTerm,
			final Object defaultValue, final List<String> appliesTo, final Map<String, String> facets,
			final Map<AnnotationName, ODataMetaAnnotation> annotations) {
		// No argument is checked, so nulls are stored as they come.
		this.name = name;
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		this.type = type;
		this.typeName = typeName;
		this.baseTerm = baseTerm;
		this.defaultValue = defaultValue;
		// The list and the maps are kept as passed, not copied, so later changes by the caller
		// show through this term.
		this.appliesTo = appliesTo;
		this.facets = facets;
		this.annotations = annotations;
	}
}
