/*
 * Declares a property as a parsed element: its metadata flags and facets, display orders, a
 * settable value and, for complex properties, child properties. Child properties are stored with
 * putChildPropertyData and found by name, all together, or by an attribute value, the last with an
 * addByDefault overload shaped like the one on IParserDocument.
 */
package com.sap.mobile.lib.parser;

import java.util.List;

/**
 * A property of an entity type or complex type, with its value.
 */
@Deprecated
public interface IODataProperty extends IParserDocument {

    String getName();

    String getType();

    String getLabel();

    boolean isNullable();

    boolean hasFixedLength();

    boolean isCreatable();

    boolean isUpdatable();

    boolean isDeletable();

    boolean isSearchable();

    boolean isFilterable();

    boolean isUnicode();

    String getDefaultValue();

    String getPrecision();

    String getScale();

    String getCollation();

    String getSemantics();

    int getMaxLength();

    int getListDisplayOrder();

    int getDetailDisplayOrder();

    boolean isComplex();

    void putChildPropertyData(IODataProperty property);

    IODataProperty getChildPropertyData(String propertyName);

    List<IODataProperty> getChildPropertiesDataWithAttribute(String attributeName, String attributeValue);

    List<IODataProperty> getChildPropertiesDataWithAttribute(String attributeName, String attributeValue, boolean addByDefault);

    List<IODataProperty> getChildPropertiesData();

    String getValue();

    void setValue(String value);
}
