/*
 * Describes a structural property: its name, its EDM type together with the type's written name,
 * whether it is part of the key, and its text annotations, facets and vocabulary annotations, all
 * fixed at construction.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty.EDMType;

import java.util.Map;

/**
 * A structural property with its EDM type, facets and annotations.
 */
public class ODataMetaPropertyDefaultImpl implements ODataMetaProperty {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final EDMType type;
	/**
	 * For simple types the converter passes the EDMType text, such as Edm.Int32; for Complex it
	 * passes the complex type's qualified name, which type alone does not carry.
	 */
	private final String typeName;
	private final boolean isKey;
	private final Map<AnnotationName, String> annotations;
	private final Map<String, String> facets;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaPropertyDefaultImpl(final String name, final EDMType type, final String typeName, final boolean isKey, final Map<AnnotationName, String> annotations, final Map<String, String> facets, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.name = name;
		this.type = type;
		this.typeName = typeName;
		this.isKey = isKey;
		this.annotations = annotations;
		this.facets = facets;
		this.v4Annotations = v4Annotations;
	}
}
