package com.sap.xscript.data;

/**
 * A schema of a metadata document: its namespace and alias.
 */
public class DataSchema {
	private String name_ = "";
	private String alias_;
	public DataSchema(String name, String alias) {
		this.name_ = name;
		this.alias_ = alias;
	}
	/**
	 * The alias, or null.
	 */
	public String getAlias() {
		return this.alias_;
	}
	/**
	 * The namespace.
	 */
	public String getName() {
		return this.name_;
	}
}
