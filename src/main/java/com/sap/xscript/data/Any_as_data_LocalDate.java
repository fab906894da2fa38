package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_LocalDate
{
    public static LocalDate cast(Object value)
    {
        if (!(value instanceof LocalDate))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.LocalDate");
        }
        LocalDate result = (LocalDate)value;
        return result;
    }
}
