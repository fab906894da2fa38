package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryFunctionCall
{
    public static QueryFunctionCall cast(Object value)
    {
        if (!(value instanceof QueryFunctionCall))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryFunctionCall");
        }
        QueryFunctionCall result = (QueryFunctionCall)value;
        return result;
    }
}
