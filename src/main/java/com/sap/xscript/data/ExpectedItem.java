package com.sap.xscript.data;

/**
 * What a payload or path is expected to hold: an entity set, and a derived type if one was named.
 */
public class ExpectedItem {
	private EntitySet entitySet_ = EntitySet.undefined;
	private EntityType derivedType_;
	public ExpectedItem(EntitySet entitySet, EntityType derivedType) {
		this.entitySet_ = entitySet;
		this.derivedType_ = derivedType;
	}
	/**
	 * The derived type, or null.
	 */
	public EntityType getDerivedType() {
		return this.derivedType_;
	}
	public EntitySet getEntitySet() {
		return this.entitySet_;
	}
}
