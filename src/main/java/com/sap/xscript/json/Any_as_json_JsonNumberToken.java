package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_json_JsonNumberToken
{
    public static JsonNumberToken cast(Object value)
    {
        if (!(value instanceof JsonNumberToken))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonNumberToken");
        }
        JsonNumberToken result = (JsonNumberToken)value;
        return result;
    }
}
