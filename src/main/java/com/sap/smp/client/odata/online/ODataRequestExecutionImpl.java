package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks one online request: its status, response, conversation, per-batch-item cache data and
 * content IDs.
 */
class ODataRequestExecutionImpl implements ODataRequestExecution {
	
	/**
	 * Shared by all executions and included in every id, so ids differ even for equal requests
	 * created in the same millisecond.
	 */
	private static int counter = 0;
	
	private String uniqueId;
	private final ODataRequestParam request;
	private IHttpConversation conversation;
	private ODataRequestExecution.Status status;
	private ODataResponse response;
	private boolean cacheModePassive = false;
	private List<CacheInfo> cacheInfoList = new ArrayList<ODataRequestExecutionImpl.CacheInfo>();
	/**
	 * Starts true, so an execution counts as updated until setUpdated(false) is called.
	 */
	private boolean updated = true;
	/**
	 * Handed out directly by getContentIDStorage, so callers change this map itself.
	 */
	private Map<String,String> contentIDStorage = new HashMap<String, String>();
	
	/**
	 * Constructs a new ODataRequestExecutionImpl with a unique ID.
	 * @param request The OData request that should be executed.
	 */
	public ODataRequestExecutionImpl(ODataRequestParam request) {
		this.request = request;
		this.status = ODataRequestExecution.Status.Initialized;
		// hashCode is called on request, so a null request fails here. A hash of 17 with counter 3
		// gives "id17_3_" followed by the current millis.
		this.uniqueId = "id" + request.hashCode() + "_" + ODataRequestExecutionImpl.counter++ + "_" + new Date().getTime();
	}
	
	@Override
	public String getUniqueId() {
		return this.uniqueId;
	}

	@Override
	public ODataRequestExecution.Status getStatus() {
		return this.status;
	}
	
	void setStatus(ODataRequestExecution.Status status) {
		this.status = status;
	}

	@Override
	public ODataRequestParam getRequest() {
		return this.request;
	}

	@Override
	public void cancelExecution() {
		// The status changes before the conversation is cancelled, so callbacks run by cancel
		// already see Canceled.
		this.status = ODataRequestExecution.Status.Canceled;
		conversation.cancel();
	}

	@Override
	public ODataResponse getResponse() {
		return response;
	}

	/**
	 * Sets the responses of the request.
	 * @param response The response of the request.
	 */
	public void setResponse(ODataResponse response) {
		this.response = response;
	}

	/**
	 * Sets the HTTP Conversation.
	 * @param conversation The conversation executing the request.
	 */
	public void setConversation(IHttpConversation conversation) {
		this.conversation = conversation;
	}
	
	/**
	 * @param isPassive true to set the cache mode to passive.
	 */
	public void setCacheModePassive(boolean isPassive) {
		this.cacheModePassive = isPassive;
	}
	
	/**
	 * @return true if cache mode is passive.
	 */
	public boolean isCacheModePassive() {
		return this.cacheModePassive;
	}
	
	/**
	 * @param batchItemNumber The position of the Request in a Batch
	 * @return The Delta Path or null if no delta path was found.
	 */
	public String getDeltaPath(int batchItemNumber) {
		// Returns null both for positions beyond the list and for padding holes.
		String deltaPath = null;
		
		if (cacheInfoList.size() > batchItemNumber && cacheInfoList.get(batchItemNumber) != null) {
			CacheInfo cacheInfo = cacheInfoList.get(batchItemNumber);
			if (cacheInfo != null) {
				deltaPath = cacheInfo.getDeltaPath();
			}
		} 
		return deltaPath;
	}

	/**
	 * @param batchItemNumber The position of the Request in a Batch
	 * @return The cached Payload or null if no cached payload was found.
	 */
	public ODataPayload getCachedPayload(int batchItemNumber) {
		ODataPayload cachedPayload = null;
		
		// Positions past the end of the list and null holes both give null.
		if (cacheInfoList.size() > batchItemNumber) {
			CacheInfo cacheInfo = cacheInfoList.get(batchItemNumber);
			if (cacheInfo != null) {
				cachedPayload = cacheInfo.getCachedPayload();	
			}
		} 
		return cachedPayload;
	}
	
	/**
	 * Stores delta token information for a request.
	 * @param index The position of the request in a batch.
	 * @param deltaPath The delta path.
	 * @param payload The cached payload.
	 */
	public void addDeltaTokenInfo(int index, String deltaPath,
			ODataPayload payload) {
		// The list is padded with nulls so each entry stays at its batch position. Index 3 on an
		// empty list adds four nulls, then slot 3 is set.
		while (cacheInfoList.size() <= index) {
			cacheInfoList.add(null);
		}
		
		CacheInfo cacheInfo = cacheInfoList.get(index);
		if (cacheInfo == null) {
			cacheInfo = new CacheInfo(deltaPath, payload);
		} else {
			cacheInfo.setDeltaPath(deltaPath);
		}
		cacheInfoList.set(index, cacheInfo);
	}
	
	/**
	 * Stores last modified information for a request.
	 * @param index The position of the request in a batch.
	 * @param lastModified The last modified header.
	 * @param payload The cached payload.
	 */
	public void addConditionalGetInfo(int index,
			String lastModified, ODataPayload payload) {
		while (cacheInfoList.size() <= index) {
			cacheInfoList.add(null);
		}
		
		CacheInfo cacheInfo = cacheInfoList.get(index);
		if (cacheInfo == null) {
			cacheInfo = new CacheInfo(payload, lastModified);
		} else {
			cacheInfo.setLastModified(lastModified);
		}
		cacheInfoList.set(index, cacheInfo);
	}
	
	/**
	 * @param index The position of the request in a batch.
	 * @return The stored cache information for this request.
	 */
	public CacheInfo getCacheInfo(int index) {
		// Null for positions never stored. Null holes left by padding are returned as null too.
		if (cacheInfoList.size() <= index) {
			return null;
		}
		
		return cacheInfoList.get(index);
	}
	
	/**
	 * @return True if the lastModified time has changed.
	 */
	@Override
	public boolean isUpdated() {
		return updated;
	}
	
	/**
	 * @param updated if the lastModified time has changed.
	 */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	/**
	 * @return Map containing a storage for Content IDs.
	 */
	public Map<String, String> getContentIDStorage() {
		return contentIDStorage;
	}
	
	/**
	 * Class representing caching information for a request. 
	 */
	class CacheInfo {

		private String deltaPath;
		private ODataPayload cachedPayload;
		private String lastModified;
		
		private CacheInfo(String deltaPath,
				ODataPayload cachedPayload, String lastModified) {
			this.deltaPath = deltaPath;
			this.cachedPayload = cachedPayload;
			this.lastModified = lastModified;
		}

		/**
		 * Caching information for delta token requests.
		 * @param deltaPath The delta path.
		 * @param cachedPayload The cached payload.
		 */
		public CacheInfo(String deltaPath,
				ODataPayload cachedPayload) {
			this(deltaPath, cachedPayload, null);
		}
		
		/**
		 * Caching information for conditional get requests.
		 * @param cachedPayload The cached payload.
		 * @param lastModified The last modified header.
		 */
		public CacheInfo(ODataPayload cachedPayload, String lastModified) {
			this(null, cachedPayload, lastModified);
		}

		/**
		 * @return The stored delta path.
		 */
		public String getDeltaPath() {
			return deltaPath;
		}

		/**
		 * @param deltaPath to be stored for caching.
		 */
		public void setDeltaPath(String deltaPath) {
			this.deltaPath = deltaPath;
		}
		
		/**
		 * @return The stored lastModified time.
		 */
		public String getLastModified() {
			return lastModified;
		}

		/**
		 * @param lastModified to be stored for caching.
		 */
		public void setLastModified(String lastModified) {
			this.lastModified = lastModified;
		}

		/**
		 * @return The cached payload.
		 */
		public ODataPayload getCachedPayload() {
			return cachedPayload;
		}
		
	}
}
