/*
 * Exposes the Name, Relationship, FromRole and ToRole attributes of a parsed NavigationProperty
 * element as plain string reads.
 */
package com.sap.mobile.lib.parser;

@Deprecated
public class ODataNavigationProperty extends ParserDocument implements
		IODataNavigationProperty {

	//specified in "NavigationProperty"
	public ODataNavigationProperty() {
		// Creates an empty element named NavigationProperty, while the other two constructors wrap
		// existing parse results.
		super("NavigationProperty");
	}

	protected ODataNavigationProperty(int[] routes, String[] values){
		super(routes, values);
	}	

	public ODataNavigationProperty(ParserDocument doc) {
		super(doc);
	}
	
	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public String getRelationship() {
		return getAttribute("Relationship");
	}

	@Override
	public String getFromRole() {
		return getAttribute("FromRole");
	}

	@Override
	public String getToRole() {
		return getAttribute("ToRole");
	}

}
