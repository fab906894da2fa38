package com.sap.xscript.data;

/**
 * An item of $orderby: a value and its sort order.
 */
public class SortItem {
	private QueryValue value_;
	private SortOrder order_ = SortOrder.ASCENDING;
	public SortItem() {
	}
	public SortOrder getOrder() {
		return this.order_;
	}
	public QueryValue getValue() {
		return this.value_;
	}
	public void setOrder(SortOrder value) {
		this.order_ = value;
	}
	public void setValue(QueryValue value) {
		this.value_ = value;
	}
	/**
	 * The property when the value is a single defined property, else null.
	 */
	public PropertyInfo toProperty() {
		DataValue value = (this.value_ == null) ? null : this.value_.unwrap();
		if (value instanceof PropertyInfo) {
			return (PropertyInfo)value;
		} else if (value instanceof DataPath) {
			DataPath path = (DataPath)value;
			return (path.getParentPath() == null) ? path.getDefinedProperty() : null;
		}
		return null;
	}
}
