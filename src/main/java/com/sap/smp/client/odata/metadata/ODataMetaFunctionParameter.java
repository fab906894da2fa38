package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A parameter of a function import.
 */
public interface ODataMetaFunctionParameter extends Serializable {

	/**
	 * Direction of a parameter.
	 */
	public static enum ParameterMode {
		IN, OUT, INOUT
	}

	String getName();
}
