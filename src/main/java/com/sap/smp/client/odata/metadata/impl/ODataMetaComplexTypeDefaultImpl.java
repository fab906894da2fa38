/*
 * Holds the properties of a complex type, keyed by property name, and its vocabulary annotations,
 * keyed by annotation name. Both maps are stored as the caller passed them, without copying.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Map;

/**
 * A complex type with its properties and annotations.
 */
public class ODataMetaComplexTypeDefaultImpl implements ODataMetaComplexType {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name to meta property; iteration order is whatever the caller's map gives, which is
	 * insertion order for the converter's LinkedHashMap.
	 */
	private final Map<String, ODataMetaProperty> properties;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaComplexTypeDefaultImpl(final Map<String, ODataMetaProperty> properties, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.properties = properties;
		this.v4Annotations = v4Annotations;
	}
}
