/*
 * Holds a geometry multi polygon as one MultiPolygonCoordinates object of polygons, which starts
 * as MultiPolygonCoordinates.empty and is replaced through setCoordinates when GeoWKT parses.
 */
package com.sap.xscript.data;

/**
 * A geometry multiPolygon value.
 */
public class GeometryMultiPolygon extends GeometryValue {
	private MultiPolygonCoordinates coordinates_ = MultiPolygonCoordinates.empty;
	public GeometryMultiPolygon() {
	}
	public MultiPolygonCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_MULTI_POLYGON;
	}
	public void setCoordinates(MultiPolygonCoordinates value) {
		this.coordinates_ = value;
	}
}
