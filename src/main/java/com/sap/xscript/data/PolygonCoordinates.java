package com.sap.xscript.data;

/**
 * Holds the rings of a polygon: the outer ring first, then the holes.
 */
public class PolygonCoordinates {
	public static final PolygonCoordinates empty = new PolygonCoordinates(new LineStringCoordinates[0]);
	private LineStringCoordinates[] rings_;
	PolygonCoordinates(LineStringCoordinates[] rings) {
		this.rings_ = rings;
	}
	LineStringCoordinates[] getRings() {
		return this.rings_;
	}
}
