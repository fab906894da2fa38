package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryFunctionMap_Entry
{
    public static QueryFunctionMap_Entry cast(Object value)
    {
        if (!(value instanceof QueryFunctionMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryFunctionMap_Entry");
        }
        QueryFunctionMap_Entry result = (QueryFunctionMap_Entry)value;
        return result;
    }
}
