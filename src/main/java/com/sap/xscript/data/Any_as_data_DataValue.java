package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DataValue
{
    public static DataValue cast(Object value)
    {
        if (!(value instanceof DataValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataValue");
        }
        DataValue result = (DataValue)value;
        return result;
    }
}
