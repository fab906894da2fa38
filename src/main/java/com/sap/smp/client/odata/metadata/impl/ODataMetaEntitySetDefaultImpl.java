/*
 * Describes one entity set: its name, the qualified name of the entity type its entries have, and
 * its text and vocabulary annotations.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;

import java.util.Map;

/**
 * An entity set with the name of its entity type and its annotations.
 */
public class ODataMetaEntitySetDefaultImpl implements ODataMetaEntitySet {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Refers to the entity type by name only; resolving it needs the metadata's entity type map,
	 * which the converter keys by qualified name.
	 */
	private final String entityTypeName;
	private final Map<AnnotationName, String> annotations;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaEntitySetDefaultImpl(final String name, final String entityTypeName, final Map<AnnotationName, String> annotations, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.name = name;
		this.entityTypeName = entityTypeName;
		this.annotations = annotations;
		this.v4Annotations = v4Annotations;
	}
}
