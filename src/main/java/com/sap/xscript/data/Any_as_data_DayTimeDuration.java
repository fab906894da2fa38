package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_DayTimeDuration
{
    public static DayTimeDuration cast(Object value)
    {
        if (!(value instanceof DayTimeDuration))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DayTimeDuration");
        }
        DayTimeDuration result = (DayTimeDuration)value;
        return result;
    }
}
