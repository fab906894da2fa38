package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A navigation property of an entity type.
 */
public interface ODataMetaNavigationProperty extends Serializable {

	String getName();
}
