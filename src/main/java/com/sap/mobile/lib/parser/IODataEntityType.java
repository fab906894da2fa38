/*
 * Declares read-only queries on one entity type of a parsed schema, extending IParserDocument. It
 * returns properties as whole lists, single entries looked up by name, or lists selected by search
 * or attribute arguments. How each list is built is left to implementations.
 */
package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * An entity type of a schema.
 */
@Deprecated
public interface IODataEntityType extends IParserDocument {

    String getName();

    List<String> getKeyPropertyNames();

    List<IODataProperty> getGPVisibleInListPropertiesData();

    List<IODataProperty> getGPVisibleInDetailPropertiesData();

    List<IODataProperty> getSearchablePropertiesData(String searchAttributeName);

    List<IODataProperty> getSAPSearchablePropertiesData();

    List<IODataProperty> getGPUseInSearchPropertiesData();

    List<IODataProperty> getPropertiesWithAttribute(String atrName, String atrVal);

    List<IODataProperty> getPropertiesWithAttribute(String atrName, String atrVal, boolean addByDefault);

    IODataProperty getProperty(String propName);

    List<IODataProperty> getProperties();

    boolean hasStream();

    List<IODataNavigationProperty> getNavigationProperties();

    IODataNavigationProperty getNavigationProperty(String name);
}
