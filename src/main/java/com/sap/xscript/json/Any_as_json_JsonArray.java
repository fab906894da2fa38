/*
 * Returns the value as a JsonArray, throwing CastException with the full type name otherwise, null
 * included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;

abstract class Any_as_json_JsonArray
{
    public static JsonArray cast(Object value)
    {
        if (!(value instanceof JsonArray))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.json.JsonArray");
        }
        JsonArray result = (JsonArray)value;
        return result;
    }
}
