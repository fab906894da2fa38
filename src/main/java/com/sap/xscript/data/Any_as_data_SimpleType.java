package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_SimpleType
{
    public static SimpleType cast(Object value)
    {
        if (!(value instanceof SimpleType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.SimpleType");
        }
        SimpleType result = (SimpleType)value;
        return result;
    }
}
