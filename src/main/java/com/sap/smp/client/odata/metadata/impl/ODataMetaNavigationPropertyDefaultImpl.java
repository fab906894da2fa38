/*
 * Describes a navigation property by its name, the name of the type it leads to, whether it leads
 * to many entities, and its vocabulary annotations; only the name is readable through the
 * interface.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;

import java.util.Map;

/**
 * A navigation property with the name of its target entity type.
 */
public class ODataMetaNavigationPropertyDefaultImpl implements ODataMetaNavigationProperty {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * May be null; the converter passes null when the engine property has no target type.
	 */
	private final String targetType;
	private final boolean isCollection;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaNavigationPropertyDefaultImpl(final String name, final String targetType, final boolean isCollection, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.name = name;
		this.targetType = targetType;
		this.isCollection = isCollection;
		this.v4Annotations = v4Annotations;
	}

	@Override
	public String getName() {
		return name;
	}
}
