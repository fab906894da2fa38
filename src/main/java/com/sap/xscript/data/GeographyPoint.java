/*
 * Holds a geography point as two doubles that only withXY sets; the public constructor leaves both
 * at zero, and the SRID comes from GeographyValue.
 */
package com.sap.xscript.data;

/**
 * A geography point.
 */
public class GeographyPoint extends GeographyValue {
	private double x_;
	private double y_;
	public GeographyPoint() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_POINT;
	}
	public double getX() {
		return this.x_;
	}
	public double getY() {
		return this.y_;
	}
	public static GeographyPoint withXY(double x, double y) {
		GeographyPoint p = new GeographyPoint();
		p.x_ = x;
		p.y_ = y;
		return p;
	}
}
