package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_Parameter
{
    public static Parameter cast(Object value)
    {
        if (!(value instanceof Parameter))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.Parameter");
        }
        Parameter result = (Parameter)value;
        return result;
    }
}
