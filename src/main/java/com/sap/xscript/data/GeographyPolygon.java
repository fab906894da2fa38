/*
 * Holds a geography polygon's rings as one PolygonCoordinates object, which starts as
 * PolygonCoordinates.empty and is replaced through setCoordinates, as GeoWKT does when parsing.
 */
package com.sap.xscript.data;

/**
 * A geography polygon value.
 */
public class GeographyPolygon extends GeographyValue {
	private PolygonCoordinates coordinates_ = PolygonCoordinates.empty;
	public GeographyPolygon() {
	}
	public PolygonCoordinates getCoordinates() {
		return this.coordinates_;
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_POLYGON;
	}
	public void setCoordinates(PolygonCoordinates value) {
		this.coordinates_ = value;
	}
}
