package com.sap.xscript.json;

/**
 * One open array or object of a JsonElementStream; exactly one of the two is set.
 */
class JsonElementFrame {
	private JsonArray theArray_;
	private JsonObject theObject_;
	public JsonElementFrame() {
	}
	public JsonArray getTheArray() {
		return this.theArray_;
	}
	public JsonObject getTheObject() {
		return this.theObject_;
	}
	public void setTheArray(JsonArray value) {
		this.theArray_ = value;
	}
	public void setTheObject(JsonObject value) {
		this.theObject_ = value;
	}
}
