package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ErrorResponse
{
    public static ErrorResponse cast(Object value)
    {
        if (!(value instanceof ErrorResponse))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ErrorResponse");
        }
        ErrorResponse result = (ErrorResponse)value;
        return result;
    }
}
