package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataValueList
{
    public static DataValueList cast(Object value)
    {
        if (!(value instanceof DataValueList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataValueList");
        }
        DataValueList result = (DataValueList)value;
        return result;
    }
}
