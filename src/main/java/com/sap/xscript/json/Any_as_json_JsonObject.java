package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_json_JsonObject
{
    public static JsonObject cast(Object value)
    {
        if (!(value instanceof JsonObject))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonObject");
        }
        JsonObject result = (JsonObject)value;
        return result;
    }
}
