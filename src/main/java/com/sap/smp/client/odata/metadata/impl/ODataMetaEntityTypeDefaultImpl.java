/*
 * Describes an entity type by its name, its structural and navigation properties keyed by property
 * name, whether it carries a media stream, and its text and vocabulary annotations. Every value is
 * fixed in the constructor, and only the name is readable through the interface.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Map;

/**
 * An entity type with its properties, navigation properties and annotations.
 */
public class ODataMetaEntityTypeDefaultImpl implements ODataMetaEntityType {

	private static final long serialVersionUID = 1L;

	private final Map<String, ODataMetaProperty> properties;
	/**
	 * Holds whatever name the caller passes; the converter passes the qualified name, namespace
	 * included.
	 */
	private final String name;
	/**
	 * True when entities of this type have a media resource; the converter sets it from the engine
	 * type's stream flag.
	 */
	private final boolean isMedia;
	private final Map<String, ODataMetaNavigationProperty> navigationProperties;
	private final Map<AnnotationName, String> annotations;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaEntityTypeDefaultImpl(final Map<String, ODataMetaProperty> properties, final String name, final boolean isMedia, final Map<String, ODataMetaNavigationProperty> navigationProperties, final Map<AnnotationName, String> annotations, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.properties = properties;
		this.name = name;
		this.isMedia = isMedia;
		this.navigationProperties = navigationProperties;
		this.annotations = annotations;
		this.v4Annotations = v4Annotations;
	}

	@Override
	public String getName() {
		return name;
	}
}
