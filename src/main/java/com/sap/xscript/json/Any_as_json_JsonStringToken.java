package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_json_JsonStringToken
{
    public static JsonStringToken cast(Object value)
    {
        if (!(value instanceof JsonStringToken))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonStringToken");
        }
        JsonStringToken result = (JsonStringToken)value;
        return result;
    }
}
