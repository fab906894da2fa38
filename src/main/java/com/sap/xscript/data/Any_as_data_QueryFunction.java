package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryFunction
{
    public static QueryFunction cast(Object value)
    {
        if (!(value instanceof QueryFunction))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryFunction");
        }
        QueryFunction result = (QueryFunction)value;
        return result;
    }
}
