package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_CustomPath
{
    public static CustomPath cast(Object value)
    {
        if (!(value instanceof CustomPath))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.CustomPath");
        }
        CustomPath result = (CustomPath)value;
        return result;
    }
}
