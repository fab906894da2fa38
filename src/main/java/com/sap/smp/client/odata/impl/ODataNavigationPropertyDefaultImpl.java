package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataNavigationProperty;

import java.io.Serializable;

/**
 * A navigation property whose kind follows from its content: a String is a path, an ODataEntity
 * or ODataEntitySet is inline content, and null is no content.
 */
public class ODataNavigationPropertyDefaultImpl implements ODataNavigationProperty, Serializable {

	private static final long serialVersionUID = 1L;

	private Object content;
	private String associationResourcePath;

	@Override
	public boolean hasNavigationInline() {
		return (content instanceof ODataEntity) || (content instanceof ODataEntitySet);
	}

	@Override
	public NavigationType getNavigationType() {
		if (content instanceof ODataEntity) {
			return NavigationType.Entity;
		} else if (content instanceof ODataEntitySet) {
			return NavigationType.EntitySet;
		} else if (content instanceof String) {
			return NavigationType.Path;
		}
		return null;
	}

	@Override
	public Object getNavigationContent() {
		return content;
	}

	@Override
	public void setNavigationContent(final Object content) {
		this.content = content;
	}

	@Override
	public void setAssociationResourcePath(final String path) {
		this.associationResourcePath = path;
	}
}
