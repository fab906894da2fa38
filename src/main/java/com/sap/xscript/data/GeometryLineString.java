/*
 * Holds a geometry line string's points as one LineStringCoordinates object, which starts as
 * LineStringCoordinates.empty and is replaced through setCoordinates, as GeoWKT does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geometry lineString value.
 */
public class GeometryLineString extends GeometryValue {
	private LineStringCoordinates coordinates_ = LineStringCoordinates.empty;
	public GeometryLineString() {
	}
	public LineStringCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_LINE_STRING;
	}
	public void setCoordinates(LineStringCoordinates value) {
		this.coordinates_ = value;
	}
}
