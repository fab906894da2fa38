package com.sap.smp.client.odata;

/**
 * A link to an entity ($links).
 */
public interface ODataLink extends ODataPayload {

	String getResourcePath();
}
