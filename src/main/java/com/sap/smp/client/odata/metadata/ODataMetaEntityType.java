package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * An entity type of the metadata.
 */
public interface ODataMetaEntityType extends Serializable {

	String getName();
}
