package com.sap.xscript.xml;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_xml_XmlAttribute
{
    public static XmlAttribute cast(Object value)
    {
        if (!(value instanceof XmlAttribute))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.xml.XmlAttribute");
        }
        XmlAttribute result = (XmlAttribute)value;
        return result;
    }
}
