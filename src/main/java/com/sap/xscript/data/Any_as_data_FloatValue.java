package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_FloatValue
{
    public static FloatValue cast(Object value)
    {
        if (!(value instanceof FloatValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.FloatValue");
        }
        FloatValue result = (FloatValue)value;
        return result;
    }
}
