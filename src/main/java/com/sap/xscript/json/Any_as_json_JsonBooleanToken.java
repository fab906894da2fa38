package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_json_JsonBooleanToken
{
    public static JsonBooleanToken cast(Object value)
    {
        if (!(value instanceof JsonBooleanToken))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonBooleanToken");
        }
        JsonBooleanToken result = (JsonBooleanToken)value;
        return result;
    }
}
