/*
 * Describes a named entity container with its qualified name, its entity sets, data methods and
 * annotation list. The map and list fields are created with the container and handed out by the
 * getters, so callers fill them in place.
 */
package com.sap.xscript.data;

/**
 * An entity container: its entity sets and singletons, and its function and action imports.
 */
public class EntityContainer {
	/**
	 * The empty-string defaults are overwritten by the only constructor.
	 */
	private String name_ = "";
	private String qualifiedName_ = "";
	private EntitySetMap entitySets_ = new EntitySetMap();
	private DataMethodMap dataMethods_ = new DataMethodMap();
	private AnnotationList annotationList_ = new AnnotationList();
	public EntityContainer(String name, String qualifiedName) {
		this.name_ = name;
		this.qualifiedName_ = qualifiedName;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	public DataMethodMap getDataMethods() {
		return this.dataMethods_;
	}
	public EntitySetMap getEntitySets() {
		return this.entitySets_;
	}
	public String getName() {
		return this.name_;
	}
	public String getQualifiedName() {
		return this.qualifiedName_;
	}
}
