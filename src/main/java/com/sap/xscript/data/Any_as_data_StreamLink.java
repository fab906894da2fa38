package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_StreamLink
{
    public static StreamLink cast(Object value)
    {
        if (!(value instanceof StreamLink))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.StreamLink");
        }
        StreamLink result = (StreamLink)value;
        return result;
    }
}
