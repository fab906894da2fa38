/*
 * Holds a geometry point as two doubles that only withXY sets; the public constructor leaves both
 * at zero, and GeometryValue holds the SRID.
 */
package com.sap.xscript.data;

/**
 * A geometry point.
 */
public class GeometryPoint extends GeometryValue {
	private double x_;
	private double y_;
	public GeometryPoint() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOMETRY_POINT;
	}
	public double getX() {
		return this.x_;
	}
	public double getY() {
		return this.y_;
	}
	public static GeometryPoint withXY(double x, double y) {
		GeometryPoint p = new GeometryPoint();
		p.x_ = x;
		p.y_ = y;
		return p;
	}
}
