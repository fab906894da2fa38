package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ComplexType
{
    public static ComplexType cast(Object value)
    {
        if (!(value instanceof ComplexType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexType");
        }
        ComplexType result = (ComplexType)value;
        return result;
    }
}
