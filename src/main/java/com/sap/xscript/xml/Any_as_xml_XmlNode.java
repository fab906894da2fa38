package com.sap.xscript.xml;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_xml_XmlNode
{
    public static XmlNode cast(Object value)
    {
        if (!(value instanceof XmlNode))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.xml.XmlNode");
        }
        XmlNode result = (XmlNode)value;
        return result;
    }
}
