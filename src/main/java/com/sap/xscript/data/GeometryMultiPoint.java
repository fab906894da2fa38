/*
 * Holds a geometry multi point as one MultiPointCoordinates object, which starts as
 * MultiPointCoordinates.empty and is replaced through setCoordinates, as GeoWKT does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geometry multiPoint value.
 */
public class GeometryMultiPoint extends GeometryValue {
	private MultiPointCoordinates coordinates_ = MultiPointCoordinates.empty;
	public GeometryMultiPoint() {
	}
	public MultiPointCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_MULTI_POINT;
	}
	public void setCoordinates(MultiPointCoordinates value) {
		this.coordinates_ = value;
	}
}
