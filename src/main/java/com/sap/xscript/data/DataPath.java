package com.sap.xscript.data;

/**
 * A path value: the path type (code 80 to 87) and either its segments, or a step (a defined
 * property, a dynamic property or a lambda variable, with an optional item index or entity key)
 * after an optional parent path.
 */
public class DataPath extends PropertyPath {
	private DataType type_ = BasicType.PATHS[0];
	private StringList pathSegments_ = StringList.empty;
	private boolean hasSegments_ = false;
	private DataPath parentPath_;
	private PropertyInfo definedProperty_;
	private String dynamicProperty_;
	private String lambdaVariable_;
	private Integer itemIndex_;
	private EntityKey entityKey_;
	private DataPath() {
	}
	/**
	 * A step to a dynamic (open-type) property after this path.
	 */
	public DataPath dynamicPath(String name) {
		DataPath path = DataPath.ofDynamic(name);
		path.parentPath_ = this;
		return path;
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	public PropertyInfo getDefinedProperty() {
		return this.definedProperty_;
	}
	public String getDynamicProperty() {
		return this.dynamicProperty_;
	}
	public EntityKey getEntityKey() {
		return this.entityKey_;
	}
	public Integer getItemIndex() {
		return this.itemIndex_;
	}
	public String getLambdaVariable() {
		return this.lambdaVariable_;
	}
	/**
	 * The path before the last step, or null for a single step.
	 */
	public DataPath getParentPath() {
		return this.parentPath_;
	}
	public StringList getPathSegments() {
		return this.pathSegments_;
	}
	/**
	 * True for a path made from segments (withSegments), even an empty list of them.
	 */
	public boolean hasSegments() {
		return this.hasSegments_;
	}
	/**
	 * A one-step path to the defined property.
	 */
	public static DataPath of(PropertyInfo property) {
		DataPath path = new DataPath();
		path.type_ = BasicType.PATHS[1];
		path.definedProperty_ = property;
		return path;
	}
	/**
	 * A one-step path to a dynamic (open-type) property.
	 */
	public static DataPath ofDynamic(String name) {
		DataPath path = new DataPath();
		path.type_ = BasicType.PATHS[1];
		path.dynamicProperty_ = name;
		return path;
	}
	/**
	 * A step to the defined property after this path.
	 */
	public DataPath path(PropertyInfo property) {
		DataPath path = DataPath.of(property);
		path.parentPath_ = this;
		return path;
	}
	@Override
	public DataPath toPath() {
		return this;
	}
	/**
	 * A path of the type with that code (80 to 84 or 87) and the segments.
	 */
	public static DataPath withSegments(int typeCode, StringList segments) {
		DataPath path = new DataPath();
		for (int i = 0; i < BasicType.PATHS.length; i++) {
			if (BasicType.PATHS[i].getCode() == typeCode) {
				path.type_ = BasicType.PATHS[i];
			}
		}
		path.pathSegments_ = segments;
		path.hasSegments_ = true;
		return path;
	}
	/**
	 * The segments joined by '/', or the steps as a query writes them.
	 */
	@Override
	public String toString() {
		if (this.hasSegments_) {
			return this.pathSegments_.join("/");
		}
		return QueryFormatter.formatDataPath(this, DataContext.forConversionToString());
	}
}
