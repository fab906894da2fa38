package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_SortItem
{
    public static SortItem cast(Object value)
    {
        if (!(value instanceof SortItem))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.SortItem");
        }
        SortItem result = (SortItem)value;
        return result;
    }
}
