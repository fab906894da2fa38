package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataSchema
{
    public static DataSchema cast(Object value)
    {
        if (!(value instanceof DataSchema))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataSchema");
        }
        DataSchema result = (DataSchema)value;
        return result;
    }
}
