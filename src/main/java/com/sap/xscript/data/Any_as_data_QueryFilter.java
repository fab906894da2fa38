package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryFilter
{
    public static QueryFilter cast(Object value)
    {
        if (!(value instanceof QueryFilter))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryFilter");
        }
        QueryFilter result = (QueryFilter)value;
        return result;
    }
}
