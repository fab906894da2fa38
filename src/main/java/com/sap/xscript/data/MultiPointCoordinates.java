package com.sap.xscript.data;

/**
 * Holds the points of a multi-point: each an array {x, y}.
 */
public class MultiPointCoordinates {
	public static final MultiPointCoordinates empty = new MultiPointCoordinates(new double[0][]);
	private double[][] points_;
	MultiPointCoordinates(double[][] points) {
		this.points_ = points;
	}
	double[][] getPoints() {
		return this.points_;
	}
}
