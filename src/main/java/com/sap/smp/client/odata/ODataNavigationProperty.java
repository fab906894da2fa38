package com.sap.smp.client.odata;

/**
 * A navigation property of an entity: either a path to the related entities or the related entity
 * or feed inline.
 */
public interface ODataNavigationProperty {

	/**
	 * What the content is: a path, an inline entity or an inline feed.
	 */
	public static enum NavigationType {
		Path, Entity, EntitySet
	}

	/**
	 * True when the content is an entity or a feed rather than a path.
	 */
	boolean hasNavigationInline();

	NavigationType getNavigationType();

	Object getNavigationContent();

	/**
	 * A String (path), an ODataEntity, an ODataEntitySet, or null.
	 */
	void setNavigationContent(Object content);

	void setAssociationResourcePath(String path);
}
