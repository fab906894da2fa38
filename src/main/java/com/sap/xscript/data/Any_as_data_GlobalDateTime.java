package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_GlobalDateTime
{
    public static GlobalDateTime cast(Object value)
    {
        if (!(value instanceof GlobalDateTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GlobalDateTime");
        }
        GlobalDateTime result = (GlobalDateTime)value;
        return result;
    }
}
