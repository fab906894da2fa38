package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A complex type of the metadata.
 */
public interface ODataMetaComplexType extends Serializable {
}
