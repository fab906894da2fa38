package com.sap.smp.client.odata;

import java.util.List;

/**
 * The links of a navigation property that points to many entities.
 */
public interface ODataLinkList extends ODataPayload {

	List<ODataLink> getLinks();
}
