package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A function import of the metadata.
 */
public interface ODataMetaFunctionImport extends Serializable {
}
