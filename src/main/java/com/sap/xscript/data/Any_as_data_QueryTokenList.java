package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryTokenList
{
    public static QueryTokenList cast(Object value)
    {
        if (!(value instanceof QueryTokenList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryTokenList");
        }
        QueryTokenList result = (QueryTokenList)value;
        return result;
    }
}
