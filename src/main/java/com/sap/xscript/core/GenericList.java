package com.sap.xscript.core;

import com.sap.xscript.data.ListBase;
import com.sap.xscript.data.ObjectList;

import java.util.AbstractList;
import java.util.List;

/**
 * A java.util.List view of a typed list, or of a java list that is to become one (toAnyList).
 */
public class GenericList<T> extends AbstractList<T> {
	private UntypedList untyped_;
	private List<T> list_;
	public GenericList(List<T> list) {
		this.list_ = list;
	}
	public GenericList(ListBase list) {
		this.untyped_ = list.getUntypedList();
	}
	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (this.list_ != null) ? this.list_.get(index) : (T)this.untyped_.get(index);
	}
	@Override
	public int size() {
		return (this.list_ != null) ? this.list_.size() : this.untyped_.length();
	}
	/**
	 * A list of the items that a typed list's share can take over.
	 */
	public ListBase toAnyList() {
		ObjectList result = new ObjectList(this.size());
		for (int i = 0; i < this.size(); i++) {
			result.getUntypedList().add(this.get(i));
		}
		return result;
	}
}
