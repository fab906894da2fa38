/*
 * Stores the given PolygonCoordinates array without copying; empty shares one zero-length array,
 * and the constructor and getter are package-private.
 */
package com.sap.xscript.data;

/**
 * Holds the polygons of a multi-polygon.
 */
public class MultiPolygonCoordinates {
	public static final MultiPolygonCoordinates empty = new MultiPolygonCoordinates(new PolygonCoordinates[0]);
	private PolygonCoordinates[] polygons_;
	MultiPolygonCoordinates(PolygonCoordinates[] polygons) {
		this.polygons_ = polygons;
	}
	PolygonCoordinates[] getPolygons() {
		return this.polygons_;
	}
}
