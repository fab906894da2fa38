package com.sap.xscript.data;

/**
 * Holds the line strings of a multi-line string.
 */
public class MultiLineStringCoordinates {
	public static final MultiLineStringCoordinates empty = new MultiLineStringCoordinates(new LineStringCoordinates[0]);
	private LineStringCoordinates[] lines_;
	MultiLineStringCoordinates(LineStringCoordinates[] lines) {
		this.lines_ = lines;
	}
	LineStringCoordinates[] getLines() {
		return this.lines_;
	}
}
