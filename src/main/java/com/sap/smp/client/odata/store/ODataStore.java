package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.metadata.ODataMetadata;

/**
 * What every store offers: its metadata, and help to build entities and read resource paths.
 */
public interface ODataStore {

	/**
	 * Which properties allocateProperties adds.
	 */
	public static enum PropMode {
		All, Keys, Mandatory, Optional
	}

	ODataMetadata getMetadata();

	/**
	 * Adds to the entity the properties of its type that the mode selects.
	 */
	ODataEntity allocateProperties(ODataEntity entity, PropMode mode) throws ODataException;

	/**
	 * Adds to the entity an empty navigation property for each one of its type.
	 */
	ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException;

	ODataPayload.Type determineODataType(String resourcePath, ODataRequestParamSingle.Mode mode) throws ODataException;

	String determineEntityType(String resourcePath) throws ODataException;

	String determineEntitySet(String resourcePath) throws ODataException;
}
