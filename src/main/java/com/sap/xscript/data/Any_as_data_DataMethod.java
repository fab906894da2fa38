package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataMethod
{
    public static DataMethod cast(Object value)
    {
        if (!(value instanceof DataMethod))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataMethod");
        }
        DataMethod result = (DataMethod)value;
        return result;
    }
}
