package com.sap.smp.client.odata;

import java.util.Map;

/**
 * Properties by name, of an entity or a complex value.
 */
public interface ODataPropMap extends Map<String, ODataProperty> {
}
