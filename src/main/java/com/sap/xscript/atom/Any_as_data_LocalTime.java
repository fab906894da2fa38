/*
 * Casts an arbitrary object to LocalTime, throwing CastException otherwise.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.LocalTime;

abstract class Any_as_data_LocalTime
{
    public static LocalTime cast(Object value)
    {
        // instanceof is false for null, so null throws too.
        if (!(value instanceof LocalTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.LocalTime");
        }
        LocalTime result = (LocalTime)value;
        return result;
    }
}
