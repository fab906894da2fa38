package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.List;

/**
 * The responses of a change set, in the list given, which is returned itself.
 */
public class ODataResponseChangeSetDefaultImpl implements ODataResponseChangeSet {

    private final List<ODataResponseSingle> responses;

    public ODataResponseChangeSetDefaultImpl(List<ODataResponseSingle> responses) {
        this.responses = responses;
    }

    @Override
    public List<ODataResponseSingle> getResponses() {
        return responses;
    }
}
