/*
 * Holds service metadata: the namespaces, the entity types, complex types and entity containers,
 * each map keyed by name, and the metadata document text it was built from. Of these, getXml
 * returns only the document text.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.util.Map;
import java.util.Set;

/**
 * The metadata of a service with the document it was built from.
 */
public class ODataMetadataDefaultImpl implements ODataMetadata {

	private static final long serialVersionUID = 1L;

	private final Set<String> namespaces;
	private final Map<String, ODataMetaEntityType> entityTypes;
	private final Map<String, ODataMetaComplexType> complexTypes;
	private final Map<String, ODataMetaEntityContainer> entityContainers;
	/**
	 * The document as passed in; getXml returns it as is, independent of the maps.
	 */
	private final String xml;

	public ODataMetadataDefaultImpl(final Set<String> namespaces, final Map<String, ODataMetaEntityType> entityTypes, final Map<String, ODataMetaComplexType> complexTypes, final Map<String, ODataMetaEntityContainer> entityContainers, final String xml) {
		this.namespaces = namespaces;
		this.entityTypes = entityTypes;
		this.complexTypes = complexTypes;
		this.entityContainers = entityContainers;
		this.xml = xml;
	}

	@Override
	public String getXml() {
		return xml;
	}
}
