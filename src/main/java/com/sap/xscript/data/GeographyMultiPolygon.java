/*
 * Holds a geography multi polygon as one MultiPolygonCoordinates object of polygons, which starts
 * as MultiPolygonCoordinates.empty and is replaced through setCoordinates when GeoWKT parses.
 */
package com.sap.xscript.data;

/**
 * A geography multiPolygon value.
 */
public class GeographyMultiPolygon extends GeographyValue {
	private MultiPolygonCoordinates coordinates_ = MultiPolygonCoordinates.empty;
	public GeographyMultiPolygon() {
	}
	public MultiPolygonCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_MULTI_POLYGON;
	}
	public void setCoordinates(MultiPolygonCoordinates value) {
		this.coordinates_ = value;
	}
}
