/*
 * Describes one parameter of a function import by name, type name, collection flag, direction,
 * text annotations and facets, all fixed at construction; only the name is readable through the
 * interface.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter.ParameterMode;

import java.util.Map;

/**
 * A function import parameter with its type, mode and facets.
 */
public class ODataMetaFunctionParameterDefaultImpl implements ODataMetaFunctionParameter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String type;
	/**
	 * Set when the parameter takes a collection of type rather than a single value.
	 */
	private final boolean isCollection;
	private final ParameterMode mode;
	private final Map<AnnotationName, String> annotations;
	/**
	 * Facets keyed by facet name, with their values as text.
	 */
	private final Map<String, String> facets;

	public ODataMetaFunctionParameterDefaultImpl(final String name, final String type, final boolean isCollection, final ParameterMode mode, final Map<AnnotationName, String> annotations, final Map<String, String> facets) {
		this.name = name;
		this.type = type;
		this.isCollection = isCollection;
		this.mode = mode;
		this.annotations = annotations;
		this.facets = facets;
	}

	@Override
	public String getName() {
		return name;
	}
}
