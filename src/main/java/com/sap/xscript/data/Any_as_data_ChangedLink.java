package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ChangedLink
{
    public static ChangedLink cast(Object value)
    {
        if (!(value instanceof ChangedLink))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ChangedLink");
        }
        ChangedLink result = (ChangedLink)value;
        return result;
    }
}
