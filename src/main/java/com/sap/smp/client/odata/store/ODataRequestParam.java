package com.sap.smp.client.odata.store;

/**
 * A request to a store, single or batch, with a tag the caller finds again in the response.
 */
public interface ODataRequestParam {

	String getCustomTag();

	void setCustomTag(String customTag);
}
