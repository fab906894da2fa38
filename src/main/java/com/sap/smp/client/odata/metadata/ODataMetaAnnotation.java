package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * A vocabulary annotation: a term applied with a value.
 */
public interface ODataMetaAnnotation extends Serializable {
}
