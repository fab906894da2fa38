package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_LocalDateTime
{
    public static LocalDateTime cast(Object value)
    {
        if (!(value instanceof LocalDateTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.LocalDateTime");
        }
        LocalDateTime result = (LocalDateTime)value;
        return result;
    }
}
