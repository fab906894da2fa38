/*
 * Holds one link change as a mutable bean: the source entity, the property on that source, the
 * target entity and a flag telling deletion from addition.
 */
package com.sap.xscript.data;

/**
 * A link between two entities that a delta response reports as added or deleted.
 */
public class ChangedLink {
	private EntityValue source_;
	private PropertyInfo sourceProperty_;
	private EntityValue target_;
	/**
	 * Starts false, so a new link counts as added until setDeleted(true) is called.
	 */
	private boolean deleted_ = false;
	public ChangedLink() {
	}
	public EntityValue getSource() {
		return this.source_;
	}
	public PropertyInfo getSourceProperty() {
		return this.sourceProperty_;
	}
	public EntityValue getTarget() {
		return this.target_;
	}
	public boolean isDeleted() {
		return this.deleted_;
	}
	public void setDeleted(boolean value) {
		this.deleted_ = value;
	}
	public void setSource(EntityValue value) {
		this.source_ = value;
	}
	public void setSourceProperty(PropertyInfo value) {
		this.sourceProperty_ = value;
	}
	public void setTarget(EntityValue value) {
		this.target_ = value;
	}
}
