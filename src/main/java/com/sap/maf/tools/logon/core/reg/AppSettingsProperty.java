package com.sap.maf.tools.logon.core.reg;

/**
 * The value of one application setting: text, a number or a boolean.
 */
public class AppSettingsProperty {

	private final Object value;

	public AppSettingsProperty(Object value) {
		this.value = value;
	}

	Object getValue() {
		return value;
	}
}
