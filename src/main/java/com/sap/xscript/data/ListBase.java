package com.sap.xscript.data;

import com.sap.xscript.core.UntypedList;

/**
 * Base of the typed lists: each holds its items in an UntypedList. A list made with capacity
 * Integer.MIN_VALUE is a shared empty sentinel.
 */
public abstract class ListBase extends DataValue {
	private static final DataType ANY_LIST = DataType.listOf(BasicType.ANY_VALUE);
	private UntypedList untyped_;
	private DataType listType_;
	private Long totalCount_;
	private String readLink_;
	private String nextLink_;
	public ListBase(int capacity) {
		this.untyped_ = new UntypedList((capacity == Integer.MIN_VALUE) ? 0 : capacity);
	}
	/**
	 * The list type that withType gave, else a list of any basic values.
	 */
	@Override
	public DataType getDataType() {
		return (this.listType_ != null) ? this.listType_ : ListBase.ANY_LIST;
	}
	/**
	 * The link to the next page of a paged list, or null.
	 */
	public String getNextLink() {
		return this.nextLink_;
	}
	public String getReadLink() {
		return this.readLink_;
	}
	/**
	 * The count of all items that the server reported (beyond this page), or null.
	 */
	public Long getTotalCount() {
		return this.totalCount_;
	}
	public void setNextLink(String value) {
		this.nextLink_ = value;
	}
	public void setReadLink(String value) {
		this.readLink_ = value;
	}
	public void setTotalCount(long value) {
		this.totalCount_ = value;
	}
	public UntypedList getUntypedList() {
		return this.untyped_;
	}
	public int length() {
		return this.untyped_.length();
	}
	protected void setListType(DataType value) {
		this.listType_ = value;
	}
	/**
	 * After a typed copy of other's items: unless items were dropped (replaced), this list takes
	 * over other's storage, so both see later changes.
	 */
	public void shareWith(ListBase other, boolean replaced) {
		if (!replaced) {
			this.untyped_ = other.getUntypedList();
		}
	}
}
