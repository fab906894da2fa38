/*
 * Holds a geometry multi line string as one MultiLineStringCoordinates object of lines, which
 * starts as MultiLineStringCoordinates.empty and is replaced through setCoordinates, as GeoWKT
 * does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geometry multiLineString value.
 */
public class GeometryMultiLineString extends GeometryValue {
	private MultiLineStringCoordinates coordinates_ = MultiLineStringCoordinates.empty;
	public GeometryMultiLineString() {
	}
	public MultiLineStringCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_MULTI_LINE_STRING;
	}
	public void setCoordinates(MultiLineStringCoordinates value) {
		this.coordinates_ = value;
	}
}
