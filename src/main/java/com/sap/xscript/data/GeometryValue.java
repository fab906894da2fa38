package com.sap.xscript.data;

/**
 * Base of the geometry values; each has a spatial reference system code (SRID).
 */
public abstract class GeometryValue extends DataValue {
	private int srsCode_ = 0;
	public int getSrsCode() {
		return this.srsCode_;
	}
	public void setSrsCode(int value) {
		this.srsCode_ = value;
	}
}
