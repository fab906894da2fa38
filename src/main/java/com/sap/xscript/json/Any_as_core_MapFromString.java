/*
 * Casts a value to MapFromString, or throws CastException naming the target type; null also
 * throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.MapFromString;

abstract class Any_as_core_MapFromString
{
    public static MapFromString cast(Object value)
    {
        if (!(value instanceof MapFromString))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.core.MapFromString");
        }
        MapFromString result = (MapFromString)value;
        return result;
    }
}
