/*
 * Wraps a parsed Parameter element and reads its Name, Type and Mode attributes; ODataLink uses
 * the Mode values "In" and "Out" to split input parameters from output parameters.
 */
package com.sap.mobile.lib.parser;

@Deprecated
public class ODataParameter extends ParserDocument implements IODataParameter{

	private static final long serialVersionUID = 5243137282858654707L;

	public ODataParameter() {
		super("Parameter");
	}

	protected ODataParameter(int[] routes, String[] values){
		super(routes, values);
	}	

	public ODataParameter(ParserDocument doc) {
		super(doc);
	}	
	
	@Override
	public String getName(){
		return getAttribute("Name");
	}
	
	@Override
	public String getType(){
		return getAttribute("Type");
	}
	
	@Override
	public String getMode(){
		return getAttribute("Mode");
	}

}
