/*
 * Describes a function import: its name, return type, whether it returns a collection, the entity
 * set its results belong to, the HTTP method it is called with, and its parameters keyed by name,
 * plus text and vocabulary annotations. All fields are set once in the constructor.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;

import java.util.Map;

/**
 * A function import: its return type, entity set, HTTP method and parameters.
 */
public class ODataMetaFunctionImportDefaultImpl implements ODataMetaFunctionImport {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String returnType;
	/**
	 * Tells whether returnType names the element type of a collection rather than a single result.
	 */
	private final boolean isReturnCollection;
	private final String entitySetName;
	private final String httpMethod;
	/**
	 * Parameter name to parameter, as the caller's map holds them.
	 */
	private final Map<String, ODataMetaFunctionParameter> parameters;
	private final Map<AnnotationName, String> annotations;
	private final Map<AnnotationName, ODataMetaAnnotation> v4Annotations;

	public ODataMetaFunctionImportDefaultImpl(final String name, final String returnType, final boolean isReturnCollection, final String entitySetName, final String httpMethod, final Map<String, ODataMetaFunctionParameter> parameters, final Map<AnnotationName, String> annotations, final Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
		this.name = name;
		this.returnType = returnType;
		this.isReturnCollection = isReturnCollection;
		this.entitySetName = entitySetName;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.annotations = annotations;
		this.v4Annotations = v4Annotations;
	}
}
