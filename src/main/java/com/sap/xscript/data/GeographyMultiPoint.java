/*
 * Holds a geography multi point as one MultiPointCoordinates object, which starts as
 * MultiPointCoordinates.empty and is replaced through setCoordinates, as GeoWKT does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geography multiPoint value.
 */
public class GeographyMultiPoint extends GeographyValue {
	private MultiPointCoordinates coordinates_ = MultiPointCoordinates.empty;
	public GeographyMultiPoint() {
	}
	public MultiPointCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_MULTI_POINT;
	}
	public void setCoordinates(MultiPointCoordinates value) {
		this.coordinates_ = value;
	}
}
