package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_GeographyValue
{
    public static GeographyValue cast(Object value)
    {
        if (!(value instanceof GeographyValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyValue");
        }
        GeographyValue result = (GeographyValue)value;
        return result;
    }
}
