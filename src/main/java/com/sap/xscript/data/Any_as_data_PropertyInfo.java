package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_PropertyInfo
{
    public static PropertyInfo cast(Object value)
    {
        if (!(value instanceof PropertyInfo))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.PropertyInfo");
        }
        PropertyInfo result = (PropertyInfo)value;
        return result;
    }
}
