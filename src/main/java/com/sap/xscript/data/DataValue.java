package com.sap.xscript.data;

/**
 * Base of every value in the data model: scalars, structures, lists and query values. Each value
 * knows its data type; the type's integer code tells the kinds apart.
 */
public abstract class DataValue {
	/**
	 * A copy that can be changed without changing the value: structures and lists are copied (their
	 * items too), other values are immutable and are returned as they are.
	 */
	public static DataValue cloneMutable(DataValue value) {
		if (value instanceof StructureBase) {
			StructureBase from = (StructureBase)value;
			StructureBase copy = (from instanceof EntityValue) ? EntityValue.ofType(((EntityValue)from).getEntityType()).inSet(((EntityValue)from).getEntitySet()) : ComplexValue.ofType(Any_as_data_ComplexType.cast(from.getDataType()));
			DataValueList data = from.get_data();
			for (int i = 0; i < data.length(); i++) {
				copy.get_data().setNullable(i, DataValue.cloneMutable(data.getNullable(i)));
				copy.get_has().set(i, from.get_has().get(i));
			}
			copy.copyDynamicProperties(from);
			return copy;
		} else if (value instanceof DataValueList) {
			DataValueList list = (DataValueList)value;
			DataValueList copy = new DataValueList(list.length()).withType(list.getDataType());
			for (int i = 0; i < list.length(); i++) {
				copy.addNullable(DataValue.cloneMutable(list.getNullable(i)));
			}
			return copy;
		}
		return value;
	}
	public abstract DataType getDataType();
	public int getTypeCode() {
		return this.getDataType().getCode();
	}
}
