package com.sap.xscript.data;

/**
 * An item of $select: a property path.
 */
public class SelectItem {
	private DataPath path_;
	public SelectItem() {
	}
	public DataPath getPath() {
		return this.path_;
	}
	public static SelectItem of(PropertyPath path) {
		SelectItem item = new SelectItem();
		item.setPath(path.toPath());
		return item;
	}
	public void setPath(DataPath value) {
		this.path_ = value;
	}
	/**
	 * The property when the path is a single defined property, else null.
	 */
	public PropertyInfo toProperty() {
		return (this.path_.getParentPath() == null) ? this.path_.getDefinedProperty() : null;
	}
}
