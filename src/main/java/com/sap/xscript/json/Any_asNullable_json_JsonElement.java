package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

/**
 * Lets null through; any other value that is not a JsonElement throws CastException.
 */
abstract class Any_asNullable_json_JsonElement
{
    public static JsonElement cast(Object value)
    {
        if (value != null && !(value instanceof JsonElement))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonElement");
        }
        JsonElement result = (JsonElement)value;
        return result;
    }
}
