package com.sap.xscript.data;

/**
 * Holds the points of a line string: each an array {x, y}.
 */
public class LineStringCoordinates {
	public static final LineStringCoordinates empty = new LineStringCoordinates(new double[0][]);
	private double[][] points_;
	LineStringCoordinates(double[][] points) {
		this.points_ = points;
	}
	double[][] getPoints() {
		return this.points_;
	}
}
