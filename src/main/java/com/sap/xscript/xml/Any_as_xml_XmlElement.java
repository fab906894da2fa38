package com.sap.xscript.xml;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_xml_XmlElement
{
    public static XmlElement cast(Object value)
    {
        if (!(value instanceof XmlElement))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.xml.XmlElement");
        }
        XmlElement result = (XmlElement)value;
        return result;
    }
}
