/*
 * Holds a geography line string's points as one LineStringCoordinates object, which starts as
 * LineStringCoordinates.empty and is replaced through setCoordinates, as GeoWKT does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geography lineString value.
 */
public class GeographyLineString extends GeographyValue {
	private LineStringCoordinates coordinates_ = LineStringCoordinates.empty;
	public GeographyLineString() {
	}
	public LineStringCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_LINE_STRING;
	}
	public void setCoordinates(LineStringCoordinates value) {
		this.coordinates_ = value;
	}
}
