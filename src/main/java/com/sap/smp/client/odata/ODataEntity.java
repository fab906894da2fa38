/*
 * Describes an entity payload: its type name, properties, read and edit paths, ETag, media links,
 * and navigation properties read and written by name.
 */
package com.sap.smp.client.odata;

import java.net.URL;
import java.util.Set;

/**
 * An entity: its type, properties, links and navigation properties.
 */
public interface ODataEntity extends ODataPayload {

	String getEntityType();

	ODataPropMap getProperties();

	String getResourcePath();

	String getEditResourcePath();

	String getEtag();

	String getMediaContentType();

	URL getMediaLink();

	URL getEditMediaLink();

	Set<String> getNavigationPropertyNames();

	ODataNavigationProperty getNavigationProperty(String name);

	void setNavigationProperty(String name, ODataNavigationProperty navigationProperty);
}
