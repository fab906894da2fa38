package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * The type of a list value: see DataType.listOf.
 */
class ListType extends DataType {
	private DataType itemType_;
	ListType(DataType item) {
		super(item.isComplex() ? 62 : (item.isEntity() ? 63 : 61), CharBuffer.join2(item.getName(), "*"));
		this.itemType_ = item;
	}
	@Override
	public DataType getItemType() {
		return this.itemType_;
	}
}
