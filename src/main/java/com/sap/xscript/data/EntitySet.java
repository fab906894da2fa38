package com.sap.xscript.data;

/**
 * An entity set or singleton of an entity container.
 */
public class EntitySet {
	/**
	 * Stands for an entity set that is not known; compared by identity.
	 */
	public static final EntitySet undefined = new EntitySet("undefined", EntityType.undefined);
	private String name_ = "";
	private String localName_ = "";
	private String resourcePath_ = "";
	private String targetPath_ = "";
	private EntityType entityType_;
	private EntitySetMap pathBindings_ = new EntitySetMap();
	private AnnotationList annotationList_ = new AnnotationList();
	private boolean singleton_ = false;
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	/**
	 * A set with no name yet, of no known entity type.
	 */
	public EntitySet() {
		this.entityType_ = EntityType.undefined;
	}
	/**
	 * A set of the name, which is also its local name, resource path and target path.
	 */
	public EntitySet(String name, EntityType entityType) {
		this.name_ = name;
		this.localName_ = name;
		this.resourcePath_ = name;
		this.targetPath_ = name;
		this.entityType_ = entityType;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	/**
	 * The set that the navigation path binds to, or EntitySet.undefined.
	 */
	public EntitySet getBinding(String navigationPath) {
		EntitySet set = this.pathBindings_.get(navigationPath);
		return (set == null) ? EntitySet.undefined : set;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	public EntityType getEntityType() {
		return this.entityType_;
	}
	public String getLocalName() {
		return this.localName_;
	}
	public String getName() {
		return this.name_;
	}
	/**
	 * Navigation property paths and the sets they bind to.
	 */
	public EntitySetMap getPathBindings() {
		return this.pathBindings_;
	}
	public String getResourcePath() {
		return this.resourcePath_;
	}
	public String getTargetPath() {
		return this.targetPath_;
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public boolean isRemoved() {
		return this.removed_;
	}
	public boolean isSingleton() {
		return this.singleton_;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	public void setLocalName(String value) {
		this.localName_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
	public void setSingleton(boolean value) {
		this.singleton_ = value;
	}
	/**
	 * The set, or EntitySet.undefined for null.
	 */
	public static EntitySet undefinedIfNull(EntitySet set) {
		return (set == null) ? EntitySet.undefined : set;
	}
	@Override
	public String toString() {
		return this.name_;
	}
}
