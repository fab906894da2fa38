package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ExpandItem
{
    public static ExpandItem cast(Object value)
    {
        if (!(value instanceof ExpandItem))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ExpandItem");
        }
        ExpandItem result = (ExpandItem)value;
        return result;
    }
}
