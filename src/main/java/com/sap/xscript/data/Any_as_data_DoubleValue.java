package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DoubleValue
{
    public static DoubleValue cast(Object value)
    {
        if (!(value instanceof DoubleValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DoubleValue");
        }
        DoubleValue result = (DoubleValue)value;
        return result;
    }
}
