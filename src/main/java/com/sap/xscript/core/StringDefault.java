package com.sap.xscript.core;

public abstract class StringDefault {
	public static String emptyIfNull(String s) {
		return (s == null) ? "" : s;
	}
}
