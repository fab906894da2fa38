package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

/**
 * The name of an annotation: its namespace and its local name.
 */
public interface AnnotationName extends Serializable {
}
