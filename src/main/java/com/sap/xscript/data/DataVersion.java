package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * OData protocol versions as codes: "2.0" is 200, "3.0" 300, "4.0" 400 ("4.01" 401).
 */
public abstract class DataVersion {
	/**
	 * The version as text, e.g. "4.0" for 400.
	 */
	public static String asText(int versionCode) {
		int minor = versionCode % 100;
		String minorText = (minor % 10 == 0) ? Integer.toString(minor / 10) : ((minor < 10) ? CharBuffer.join2("0", Integer.toString(minor)) : Integer.toString(minor));
		return CharBuffer.join3(Integer.toString(versionCode / 100), ".", minorText);
	}
	/**
	 * The code of a version text "major.minor"; other text is a DataQueryException.
	 */
	public static int parse(String text) {
		int dot = text.indexOf('.');
		try {
			int major = Integer.parseInt(text.substring(0, dot));
			String minorText = text.substring(dot + 1);
			int minor = Integer.parseInt(minorText);
			return major * 100 + ((minorText.length() == 1) ? minor * 10 : minor);
		} catch (RuntimeException e) {
			throw DataQueryException.cannotParse(text, "DataVersion");
		}
	}
}
