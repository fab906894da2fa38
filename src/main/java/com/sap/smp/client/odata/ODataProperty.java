package com.sap.smp.client.odata;

/**
 * A named property; a complex value is an ODataPropMap.
 */
public interface ODataProperty extends ODataPayload {

	Object getValue();

	void setValue(Object value);
}
