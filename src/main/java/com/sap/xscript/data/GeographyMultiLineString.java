/*
 * Holds a geography multi line string as one MultiLineStringCoordinates object of lines, which
 * starts as MultiLineStringCoordinates.empty and is replaced through setCoordinates, as GeoWKT
 * does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geography multiLineString value.
 */
public class GeographyMultiLineString extends GeographyValue {
	private MultiLineStringCoordinates coordinates_ = MultiLineStringCoordinates.empty;
	public GeographyMultiLineString() {
	}
	public MultiLineStringCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_MULTI_LINE_STRING;
	}
	public void setCoordinates(MultiLineStringCoordinates value) {
		this.coordinates_ = value;
	}
}
