package com.sap.xscript.data;

/**
 * A value of an entity type, optionally in an entity set.
 */
public class EntityValue extends StructureBase {
	private EntityType type_;
	private EntitySet entitySet_ = EntitySet.undefined;
	private boolean default_ = false;
	private EntityValue() {
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	/**
	 * The entity set given by inSet, else EntitySet.undefined.
	 */
	public EntitySet getEntitySet() {
		return this.entitySet_;
	}
	public EntityType getEntityType() {
		return this.type_;
	}
	/**
	 * Returns this, placed in the entity set.
	 */
	public EntityValue inSet(EntitySet set) {
		this.entitySet_ = set;
		return this;
	}
	/**
	 * True for a default value made for a property: its own defaults are set when it is first
	 * read.
	 */
	public boolean isDefault() {
		return this.default_;
	}
	/**
	 * A value of the type with every property unset.
	 */
	public static EntityValue ofType(EntityType type) {
		EntityValue value = new EntityValue();
		value.type_ = type;
		value.dataInit();
		return value;
	}
	public void setDefault(boolean value) {
		this.default_ = value;
	}
}
