package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ComplexValue
{
    public static ComplexValue cast(Object value)
    {
        if (!(value instanceof ComplexValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexValue");
        }
        ComplexValue result = (ComplexValue)value;
        return result;
    }
}
