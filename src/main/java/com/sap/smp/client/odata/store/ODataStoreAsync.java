/*
 * Declares the background form of each store request. Every schedule method takes a listener and
 * returns an ODataRequestExecution that the caller can watch or cancel, while the listener hears
 * the progress and outcome. scheduleRequest takes a request object built by the caller; the other
 * methods each make one kind of read, change, delete or function call from a path or an entity.
 * Apart from scheduleMediaDownload, only contract violations are thrown when scheduling.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;

import java.net.URL;
import java.util.Map;

/**
 * A store whose requests run in the background and report to a listener. The map of each call
 * holds the request's options (custom headers).
 */
public interface ODataStoreAsync extends ODataStore {

	/**
	 * The request may be a single request or a batch, with its mode, headers and custom tag
	 * already set by the caller.
	 */
	ODataRequestExecution scheduleRequest(ODataRequestParam request, ODataRequestListener listener)
			throws ODataContractViolationException;

	ODataRequestExecution scheduleReadEntitySet(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadEntity(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Takes the entity in place of a path, so the resource to read comes from the entity.
	 */
	ODataRequestExecution scheduleReadEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	/**
	 * The entity is created in the collection named by collectionPath rather than at a path taken
	 * from the entity.
	 */
	ODataRequestExecution scheduleCreateEntity(ODataEntity entity, String collectionPath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleUpdateEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Patch maps to HTTP PATCH in ODataRequestParamSingle.Mode, while the Update of
	 * scheduleUpdateEntity maps to PUT.
	 */
	ODataRequestExecution schedulePatchEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleDeleteEntity(ODataEntity entity, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Deletes by path when no entity object is at hand; eTag is passed directly instead of being
	 * taken from an entity.
	 */
	ODataRequestExecution scheduleDeleteEntity(String resourcePath, String eTag, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadLink(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadLinkSet(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadPropertyRaw(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleReadPropertyComplex(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	ODataRequestExecution scheduleFunction(String resourcePath, ODataRequestListener listener,
			Map<String, String> options) throws ODataContractViolationException;

	/**
	 * The listener gets the result, whose stream must be read within that call.
	 */
	ODataDownloadMediaExecution scheduleMediaDownload(URL url, ODataDownloadMediaListener listener)
			throws ODataException;
}
