package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;

/**
 * An annotation name; two names are equal when namespace and local name are, so a name serves as
 * a map key.
 */
public class AnnotationNameDefaultImpl implements AnnotationName {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String name;

	public AnnotationNameDefaultImpl(final String namespace, final String name) {
		this.namespace = namespace;
		this.name = name;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof AnnotationNameDefaultImpl)) {
			return false;
		}
		AnnotationNameDefaultImpl that = (AnnotationNameDefaultImpl) other;
		return (namespace == null ? that.namespace == null : namespace.equals(that.namespace))
				&& (name == null ? that.name == null : name.equals(that.name));
	}

	@Override
	public int hashCode() {
		return (namespace == null ? 0 : namespace.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
	}
}
