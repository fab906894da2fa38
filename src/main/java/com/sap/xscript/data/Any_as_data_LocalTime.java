package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_LocalTime
{
    public static LocalTime cast(Object value)
    {
        if (!(value instanceof LocalTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.LocalTime");
        }
        LocalTime result = (LocalTime)value;
        return result;
    }
}
