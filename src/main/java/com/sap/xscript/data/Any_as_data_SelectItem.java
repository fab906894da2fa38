package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_SelectItem
{
    public static SelectItem cast(Object value)
    {
        if (!(value instanceof SelectItem))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.SelectItem");
        }
        SelectItem result = (SelectItem)value;
        return result;
    }
}
