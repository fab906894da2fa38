package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_QueryOperatorCall
{
    public static QueryOperatorCall cast(Object value)
    {
        if (!(value instanceof QueryOperatorCall))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.QueryOperatorCall");
        }
        QueryOperatorCall result = (QueryOperatorCall)value;
        return result;
    }
}
