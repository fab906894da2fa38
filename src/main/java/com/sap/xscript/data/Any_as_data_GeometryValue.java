package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_GeometryValue
{
    public static GeometryValue cast(Object value)
    {
        if (!(value instanceof GeometryValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryValue");
        }
        GeometryValue result = (GeometryValue)value;
        return result;
    }
}
