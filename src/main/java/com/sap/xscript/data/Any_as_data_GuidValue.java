package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_GuidValue
{
    public static GuidValue cast(Object value)
    {
        if (!(value instanceof GuidValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GuidValue");
        }
        GuidValue result = (GuidValue)value;
        return result;
    }
}
