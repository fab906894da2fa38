package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * An entity container of the metadata: its entity sets and function imports.
 */
public interface ODataMetaEntityContainer extends Serializable {
}
