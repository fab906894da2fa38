package com.sap.smp.client.odata;

/**
 * An Edm.Guid value.
 */
public interface ODataGuid {

	byte[] guidAsBinary();
}
