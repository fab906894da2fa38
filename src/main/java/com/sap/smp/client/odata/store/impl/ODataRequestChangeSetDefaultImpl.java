package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.LinkedList;
import java.util.List;

/**
 * Ordered modifying requests of a change set. get returns them in the order they were added.
 */
public class ODataRequestChangeSetDefaultImpl implements ODataRequestChangeSet {
    private List<ODataRequestParamSingle> requests = new LinkedList<ODataRequestParamSingle>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(ODataRequestParamSingle request) throws ODataException {
        // A change set only modifies: a request in Read mode throws before it is stored.
        if (request.getMode() == ODataRequestParamSingle.Mode.Read) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet);
        }

        requests.add(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return requests.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ODataRequestParamSingle get(int index) {
        return requests.get(index);
    }

}
