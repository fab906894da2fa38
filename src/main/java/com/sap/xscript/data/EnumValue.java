/*
 * Holds one member of an enumeration type: its name, its integer value, and extension and removal
 * flags. EnumType.addMember builds members with this package-private constructor and appends each
 * one to the type's member list.
 */
package com.sap.xscript.data;

/**
 * A member of an enumeration type; its data type is that enumeration type.
 */
public class EnumValue extends DataValue {
	private EnumType type_;
	private String name_;
	/**
	 * Kept as a long whatever integer base type the enumeration names.
	 */
	private long value_;
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	EnumValue(EnumType type, String name, long value) {
		this.type_ = type;
		this.name_ = name;
		this.value_ = value;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	public String getName() {
		return this.name_;
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public long longValue() {
		return this.value_;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
	/**
	 * Prints the member's name, not its number.
	 */
	@Override
	public String toString() {
		return this.name_;
	}
}
