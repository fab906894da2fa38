package com.sap.xscript.data;

/**
 * Base of the data types. The integer code tells the kinds apart: 1 to 49 basic (17 enum, 21
 * stream), 51 complex, 52 entity, 61/62/63 basic/complex/entity list, 80 to 87 paths.
 */
public abstract class DataType {
	/**
	 * Stands for no type (a method without a return type); compared by identity.
	 */
	public static final DataType unknown = new BasicType(0, "unknown");
	private int code_ = 0;
	private String name_ = "";
	protected DataType(int code, String name) {
		this.code_ = code;
		this.name_ = name;
	}
	/**
	 * The type this one is derived from, or null.
	 */
	public DataType getBaseType() {
		return null;
	}
	public int getCode() {
		return this.code_;
	}
	/**
	 * The item type of a list type, else null.
	 */
	public DataType getItemType() {
		return null;
	}
	public String getName() {
		return this.name_;
	}
	public boolean isBasic() {
		return this.code_ >= 1 && this.code_ <= 49;
	}
	public boolean isComplex() {
		return this.code_ == 51;
	}
	public boolean isComplexList() {
		return this.code_ == 62;
	}
	public boolean isDerived() {
		return this.getBaseType() != null;
	}
	public boolean isEntity() {
		return this.code_ == 52;
	}
	public boolean isEntityList() {
		return this.code_ == 63;
	}
	public boolean isEnum() {
		return this.code_ == 17;
	}
	public boolean isList() {
		return this.code_ >= 61 && this.code_ <= 63;
	}
	public boolean isNumber() {
		return this.code_ >= 5 && this.code_ <= 14;
	}
	public boolean isPath() {
		return this.code_ >= 80 && this.code_ <= 87;
	}
	public boolean isStream() {
		return this.code_ == 21;
	}
	/**
	 * A list of the item type: a complex list (62) for complex items, an entity list (63) for
	 * entities, else a basic list (61). Its name is the item's name followed by '*'.
	 */
	public static DataType listOf(DataType item) {
		return new ListType(item);
	}
	protected void setName(String value) {
		this.name_ = value;
	}
	@Override
	public String toString() {
		return this.name_;
	}
}
