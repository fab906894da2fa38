package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UndefinedException;

/**
 * An item of $expand: a navigation path, with the query options for the expanded entities.
 */
public class ExpandItem {
	private DataPath path_;
	private DataQuery query_;
	public ExpandItem() {
	}
	public DataPath getPath() {
		return this.path_;
	}
	/**
	 * The nested query options, or null.
	 */
	public DataQuery getQuery() {
		return this.query_;
	}
	public static ExpandItem of(PropertyPath path) {
		ExpandItem item = new ExpandItem();
		item.setPath(path.toPath());
		return item;
	}
	public void setPath(DataPath value) {
		this.path_ = value;
	}
	public void setQuery(DataQuery value) {
		this.query_ = value;
	}
	/**
	 * The property when the path is a single defined property, else null.
	 */
	public PropertyInfo toProperty() {
		return (this.path_.getParentPath() == null) ? this.path_.getDefinedProperty() : null;
	}
	/**
	 * The property when the path is a single defined property, else an UndefinedException.
	 */
	public PropertyInfo toRequiredProperty() {
		PropertyInfo property = this.toProperty();
		if (property == null) {
			throw UndefinedException.withMessage(CharBuffer.join3("Expand item '", this.path_.toString(), "' is not a single defined property."));
		}
		return property;
	}
	/**
	 * Sets the nested query options; returns this.
	 */
	public ExpandItem withQuery(DataQuery query) {
		this.setQuery(query);
		return this;
	}
}
