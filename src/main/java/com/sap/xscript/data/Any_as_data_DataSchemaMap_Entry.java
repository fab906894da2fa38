package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataSchemaMap_Entry
{
    public static DataSchemaMap_Entry cast(Object value)
    {
        if (!(value instanceof DataSchemaMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataSchemaMap_Entry");
        }
        DataSchemaMap_Entry result = (DataSchemaMap_Entry)value;
        return result;
    }
}
