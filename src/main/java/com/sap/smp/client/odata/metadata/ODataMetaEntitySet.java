package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * An entity set of the metadata.
 */
public interface ODataMetaEntitySet extends Serializable {
}
