/*
 * Implements ODataEntity as a mutable holder: the entity type is fixed at construction, the
 * property map is created once and changed through getProperties, and paths, ETag, media data and
 * navigation properties are set afterwards.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An entity of a named entity type. Properties and navigation properties keep the order in which
 * they were put.
 */
public class ODataEntityDefaultImpl implements ODataEntity {

	private static final long serialVersionUID = 1L;

	private final String entityType;
	/**
	 * Final and handed out by getProperties, so callers add and remove properties on this very map
	 * rather than on a copy.
	 */
	private final ODataPropMap properties = new ODataPropMapDefaultImpl();
	/**
	 * LinkedHashMap keeps insertion order, and putting an existing name again replaces its value
	 * but keeps its first position, e.g. putting A, B, then A again lists A, B.
	 */
	private final Map<String, ODataNavigationProperty> navigationProperties = new LinkedHashMap<String, ODataNavigationProperty>();
	private String resourcePath;
	private String editResourcePath;
	private String etag;
	/**
	 * Set together with the two links by setMediaLink; all three stay null for an entity that is
	 * not a media link entry.
	 */
	private String mediaContentType;
	private URL mediaLink;
	private URL editMediaLink;

	public ODataEntityDefaultImpl(final String entityType) {
		this.entityType = entityType;
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public ODataPropMap getProperties() {
		return properties;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(final String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getEditResourcePath() {
		return editResourcePath;
	}

	public void setEditResourcePath(final String editResourcePath) {
		this.editResourcePath = editResourcePath;
	}

	@Override
	public String getEtag() {
		return etag;
	}

	public void setEtag(final String etag) {
		this.etag = etag;
	}

	@Override
	public String getMediaContentType() {
		return mediaContentType;
	}

	@Override
	public URL getMediaLink() {
		return mediaLink;
	}

	@Override
	public URL getEditMediaLink() {
		return editMediaLink;
	}

	/**
	 * Makes this a media link entry: the media's content type, where to read it and where to
	 * write it.
	 */
	public void setMediaLink(final String contentType, final URL mediaLink, final URL editMediaLink) {
		this.mediaContentType = contentType;
		this.mediaLink = mediaLink;
		this.editMediaLink = editMediaLink;
	}

	@Override
	public Set<String> getNavigationPropertyNames() {
		// Returns the live key view: removing a name through it removes that navigation property,
		// and adding through it is unsupported.
		return navigationProperties.keySet();
	}

	@Override
	public ODataNavigationProperty getNavigationProperty(final String name) {
		return navigationProperties.get(name);
	}

	@Override
	public void setNavigationProperty(final String name, final ODataNavigationProperty navigationProperty) {
		// A null value is stored too, so the name is listed while getNavigationProperty returns
		// null for it.
		navigationProperties.put(name, navigationProperty);
	}
}
