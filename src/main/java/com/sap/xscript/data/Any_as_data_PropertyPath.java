package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_PropertyPath
{
    public static PropertyPath cast(Object value)
    {
        if (!(value instanceof PropertyPath))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.PropertyPath");
        }
        PropertyPath result = (PropertyPath)value;
        return result;
    }
}
