package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataPath
{
    public static DataPath cast(Object value)
    {
        if (!(value instanceof DataPath))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataPath");
        }
        DataPath result = (DataPath)value;
        return result;
    }
}
