/*
 * Collects the requests of one batch in insertion order, together with a tag chosen by the caller
 * and a header map. Items enter only through add, which screens single requests by their mode.
 * size and get then read the items back by position.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ODataRequestParamBatchDefaultImpl implements ODataRequestParamBatch {
    private String customTag;
    private List<ODataRequestBatchItem> items = new LinkedList<ODataRequestBatchItem>();
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCustomTag() {
        return customTag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomTag(String tag) {
        customTag = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(ODataRequestBatchItem request) throws ODataException {
        // A single request whose mode is anything other than Read is refused with a
        // contract-violation error, and nothing is stored. Any other kind of batch item is
        // appended without a check.
        if ((request instanceof ODataRequestParamSingle) &&
                (((ODataRequestParamSingle) request).getMode() != ODataRequestParamSingle.Mode.Read)) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.WrongRequestMode);
        }

        items.add(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ODataRequestBatchItem get(int index) {
        return items.get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getCustomHeaders() {
        // Returns the map itself rather than a copy, so callers add batch headers by putting
        // entries into it.
        return headers;
    }

}
