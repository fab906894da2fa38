package com.sap.smp.client.odata.metadata;

import com.sap.smp.client.odata.ODataPayload;

/**
 * The metadata of a service, built from its metadata document, which it keeps.
 */
public interface ODataMetadata extends ODataPayload {

	/**
	 * The metadata document as the service sent it.
	 */
	String getXml();
}
