package com.sap.xscript.data;

/**
 * An entity type (code 52): a structure type with key properties.
 */
public class EntityType extends StructureType {
	/**
	 * Stands for Edm.EntityType, the abstract base of all entity types; compared by identity.
	 */
	public static final EntityType abstractBase = EntityType.named("EntityType", "Edm.EntityType");
	/**
	 * Stands for an entity type that is not known; compared by identity.
	 */
	public static final EntityType undefined = EntityType.named("undefined", "undefined");
	private PropertyInfoList keyProperties_ = new PropertyInfoList();
	private EntityTypeList subtypes_ = new EntityTypeList();
	private boolean media_ = false;
	private CustomPathList customPaths_;
	public EntityType() {
		super(52);
	}
	/**
	 * The properties that an Atom entry carries in Atom elements, or null if there are none.
	 */
	public CustomPathList getCustomPaths() {
		return this.customPaths_;
	}
	public PropertyInfoList getKeyProperties() {
		return this.keyProperties_;
	}
	/**
	 * The types directly derived from this one.
	 */
	public EntityTypeList getSubtypes() {
		return this.subtypes_;
	}
	/**
	 * True for a media entity type (one with a stream, HasStream="true").
	 */
	public boolean isMedia() {
		return this.media_;
	}
	public void setMedia(boolean value) {
		this.media_ = value;
	}
	private static EntityType named(String localName, String qualifiedName) {
		EntityType t = new EntityType();
		t.setNames(localName, qualifiedName);
		return t;
	}
}
