package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataValueMap_Entry
{
    public static DataValueMap_Entry cast(Object value)
    {
        if (!(value instanceof DataValueMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataValueMap_Entry");
        }
        DataValueMap_Entry result = (DataValueMap_Entry)value;
        return result;
    }
}
