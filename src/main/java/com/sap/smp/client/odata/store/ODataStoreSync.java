/*
 * Declares the blocking counterpart of ODataStoreAsync, with the same set of operations. Each
 * execute method returns the response or throws ODataException instead of reporting to a listener.
 * The shortcuts return ODataResponseSingle, whose payload holds the result, while
 * executeMediaDownload hands its result to a listener during the call.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataException;

import java.net.URL;
import java.util.Map;

/**
 * A store whose requests return once their response is there. The map of each call holds the
 * request's options (custom headers).
 */
public interface ODataStoreSync extends ODataStore {

	/**
	 * Returns the general ODataResponse because the request may be a batch; isBatch tells whether
	 * to treat it as an ODataResponseBatch.
	 */
	ODataResponse executeRequest(ODataRequestParam request) throws ODataException;

	ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	/**
	 * collectionPath, not the entity, gives the place where the new entity is created.
	 */
	ODataResponseSingle executeCreateEntity(ODataEntity entity, String collectionPath, Map<String, String> options)
			throws ODataException;

	ODataResponseSingle executeUpdateEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	ODataResponseSingle executePatchEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeDeleteEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	/**
	 * For deleting by path without an entity object; eTag stands in for the one an entity would
	 * carry.
	 */
	ODataResponseSingle executeDeleteEntity(String resourcePath, String eTag, Map<String, String> options)
			throws ODataException;

	ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeReadPropertyPrimitive(String resourcePath, Map<String, String> options)
			throws ODataException;

	ODataResponseSingle executeReadPropertyRaw(String resourcePath, Map<String, String> options) throws ODataException;

	ODataResponseSingle executeReadPropertyComplex(String resourcePath, Map<String, String> options)
			throws ODataException;

	ODataResponseSingle executeFunction(String resourcePath, Map<String, String> options) throws ODataException;

	/**
	 * The listener gets the result, whose stream must be read within that call.
	 */
	void executeMediaDownload(URL url, ODataDownloadMediaSyncListener listener) throws ODataException;
}
