package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.metadata.AnnotationName;

import java.util.Collections;
import java.util.Set;

/**
 * A link to an entity, by its resource path. It carries no annotations; a subclass may.
 */
public class ODataLinkDefaultImpl implements ODataLink {

	private static final long serialVersionUID = 1L;

	private final String resourcePath;

	public ODataLinkDefaultImpl(final String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public Set<AnnotationName> getAnnotationNames() {
		return Collections.emptySet();
	}

	public String getAnnotation(final AnnotationName name) {
		return null;
	}

	public String getAnnotation(final String namespace, final String localName) {
		return null;
	}
}
