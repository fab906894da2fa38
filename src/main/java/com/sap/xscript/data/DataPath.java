package com.sap.xscript.data;

/**
 * A path value: the path type (code 80 to 87) and its segments.
 */
public class DataPath extends PropertyPath {
	private DataType type_ = BasicType.PATHS[0];
	private StringList pathSegments_ = StringList.empty;
	private DataPath() {
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	public StringList getPathSegments() {
		return this.pathSegments_;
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
		return path;
	}
	@Override
	public String toString() {
		return this.pathSegments_.join("/");
	}
}
