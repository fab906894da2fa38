/*
 * Groups the function imports and entity sets of one entity container, each keyed by name, with
 * two kinds of annotations: plain text values and vocabulary annotations, both keyed by annotation
 * name. The constructor stores the four maps it is given without copying them.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;

import java.util.Map;

/**
 * An entity container with its function imports, entity sets and annotations.
 */
public class ODataMetaEntityContainerDefaultImpl implements ODataMetaEntityContainer {

	private static final long serialVersionUID = 1L;

	private final Map<String, ODataMetaFunctionImport> functionImports;
	private final Map<String, ODataMetaEntitySet> entitySets;
	/**
	 * Annotation values as text, found by namespace and local name through the equals and hashCode
	 * of AnnotationNameDefaultImpl.
	 */
	private final Map<AnnotationName, String> annotations;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaEntityContainerDefaultImpl(final Map<String, ODataMetaFunctionImport> functionImports, final Map<String, ODataMetaEntitySet> entitySets, final Map<AnnotationName, String> annotations, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.functionImports = functionImports;
		this.entitySets = entitySets;
		this.annotations = annotations;
		this.v4Annotations = v4Annotations;
	}
}
