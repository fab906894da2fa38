package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EnumValue
{
    public static EnumValue cast(Object value)
    {
        if (!(value instanceof EnumValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EnumValue");
        }
        EnumValue result = (EnumValue)value;
        return result;
    }
}
