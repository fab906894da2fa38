package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_json_JsonObject_Entry
{
    public static JsonObject_Entry cast(Object value)
    {
        if (!(value instanceof JsonObject_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonObject_Entry");
        }
        JsonObject_Entry result = (JsonObject_Entry)value;
        return result;
    }
}
