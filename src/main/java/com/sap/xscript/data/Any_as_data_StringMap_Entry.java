package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_StringMap_Entry
{
    public static StringMap_Entry cast(Object value)
    {
        if (!(value instanceof StringMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.StringMap_Entry");
        }
        StringMap_Entry result = (StringMap_Entry)value;
        return result;
    }
}
