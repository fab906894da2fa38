/*
 * Holds a geometry collection's items; until setGeometries runs, the list is the shared
 * GeometryValueList.empty, which every user of it sees.
 */
package com.sap.xscript.data;

/**
 * A collection of geometry values.
 */
public class GeometryCollection extends GeometryValue {
	private GeometryValueList geometries_ = GeometryValueList.empty;
	public GeometryCollection() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_COLLECTION;
	}
	public GeometryValueList getGeometries() {
		return this.geometries_;
	}
	public void setGeometries(GeometryValueList value) {
		this.geometries_ = value;
	}
}
