/*
 * Holds a geography collection's items; until setGeographies runs, the list is the shared
 * GeographyValueList.empty, whose additions every user of it sees.
 */
package com.sap.xscript.data;

/**
 * A collection of geography values.
 */
public class GeographyCollection extends GeographyValue {
	private GeographyValueList geographies_ = GeographyValueList.empty;
	public GeographyCollection() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.GEOGRAPHY_COLLECTION;
	}
	public GeographyValueList getGeographies() {
		return this.geographies_;
	}
	public void setGeographies(GeographyValueList value) {
		this.geographies_ = value;
	}
}
