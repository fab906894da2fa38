package com.sap.xscript.csdl;

/**
 * Loads a metadata document that another one references (edmx:Reference), given its URL.
 */
public abstract class CsdlFetcher {
	/**
	 * The document text, or null if there is none.
	 */
	public abstract String fetch(String url);
}
