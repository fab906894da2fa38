package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryToken
{
    public static QueryToken cast(Object value)
    {
        if (!(value instanceof QueryToken))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryToken");
        }
        QueryToken result = (QueryToken)value;
        return result;
    }
}
