package com.sap.xscript.data;

/**
 * Base of the geography values; each has a spatial reference system code (SRID).
 */
public abstract class GeographyValue extends DataValue {
	private int srsCode_ = 0;
	/**
	 * The text as well-known text, with the SRID first when withSRID is set.
	 */
	public String formatWKT(boolean withSRID) {
		return GeoWKT.format(this, withSRID, this.srsCode_);
	}
	public int getSrsCode() {
		return this.srsCode_;
	}
	/**
	 * Reads well-known text of any geography shape; with withSRID an SRID=n; prefix may come
	 * first. Text that is no such shape is a CastException.
	 */
	public static GeographyValue parseAnyWKT(String text, boolean withSRID) {
		return (GeographyValue)GeoWKT.parse(text, withSRID, true);
	}
	public void setSrsCode(int value) {
		this.srsCode_ = value;
	}
}
