/*
 * Holds a geometry polygon's rings as one PolygonCoordinates object, which starts as
 * PolygonCoordinates.empty and is replaced through setCoordinates when GeoWKT parses.
 */
package com.sap.xscript.data;

/**
 * A geometry polygon value.
 */
public class GeometryPolygon extends GeometryValue {
	private PolygonCoordinates coordinates_ = PolygonCoordinates.empty;
	public GeometryPolygon() {
	}
	public PolygonCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_POLYGON;
	}
	public void setCoordinates(PolygonCoordinates value) {
		this.coordinates_ = value;
	}
}
