package com.sap.smp.client.odata.store;

import java.util.List;

/**
 * The answers to the requests of a change set.
 */
public interface ODataResponseChangeSet extends ODataResponseBatchItem {

	List<ODataResponseSingle> getResponses();
}
