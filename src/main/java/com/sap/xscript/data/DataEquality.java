/*
 * Each call goes through the one shared singleton and recurses: structures compare their data
 * lists, then has-flags, then dynamic properties through equalMaps; lists compare items by
 * position.
 */
package com.sap.xscript.data;

/**
 * Compares data values by content: structures property by property, lists item by item, other
 * values by type and text.
 */
public class DataEquality {
	public static final DataEquality singleton = new DataEquality();
	private DataEquality() {
	}
	public boolean equal(DataValue a, DataValue b) {
		if (a == b) {
			return true;
		}
		// Because && binds tighter than ||, a differing data type alone does not end the check
		// here; false comes only when the type code differs too.
		if (a == null || b == null || a.getDataType() != b.getDataType() && a.getTypeCode() != b.getTypeCode()) {
			return false;
		}
		if (a instanceof StructureBase) {
			// Structures need the identical data type, which is stricter than the test above.
			if (!(b instanceof StructureBase) || a.getDataType() != b.getDataType()) {
				return false;
			}
			StructureBase sa = (StructureBase)a;
			StructureBase sb = (StructureBase)b;
			if (!this.equal(sa.get_data(), sb.get_data())) {
				return false;
			}
			for (int i = 0; i < sa.get_has().length(); i++) {
				if (sa.get_has().get(i) != sb.get_has().get(i)) {
					return false;
				}
			}
			return this.equalMaps(sa.getDynamicProperties(), sb.getDynamicProperties());
		}
		if (a instanceof ListBase) {
			ListBase la = (ListBase)a;
			ListBase lb = (ListBase)b;
			if (la.length() != lb.length()) {
				return false;
			}
			for (int i = 0; i < la.length(); i++) {
				if (!this.equal((DataValue)la.getUntypedList().get(i), (DataValue)lb.getUntypedList().get(i))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof GeographyValue || a instanceof GeometryValue) {
			// Geography and geometry values are equal only when both their WKT text and their SRS
			// codes match.
			return GeoWKT.format(a, true, 0).equals(GeoWKT.format(b, true, 0)) && ((a instanceof GeographyValue) ? ((GeographyValue)a).getSrsCode() == ((GeographyValue)b).getSrsCode() : ((GeometryValue)a).getSrsCode() == ((GeometryValue)b).getSrsCode());
		}
		if (a instanceof BinaryValue) {
			return b instanceof BinaryValue && java.util.Arrays.equals(((BinaryValue)a).getValue(), ((BinaryValue)b).getValue());
		}
		// Any other value falls back to type code plus its toString text.
		return a.getTypeCode() == b.getTypeCode() && a.toString().equals(b.toString());
	}
	private boolean equalMaps(DataValueMap a, DataValueMap b) {
		// Equal sizes, plus every key of a being found in b with an equal value, make the key sets
		// the same.
		if (a.size() != b.size()) {
			return false;
		}
		StringList keys = a.keys();
		for (int i = 0; i < keys.length(); i++) {
			if (!b.has(keys.get(i)) || !this.equal(a.get(keys.get(i)), b.get(keys.get(i)))) {
				return false;
			}
		}
		return true;
	}
}
