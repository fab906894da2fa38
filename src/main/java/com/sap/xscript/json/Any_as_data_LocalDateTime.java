/*
 * Returns the value as a LocalDateTime, throwing CastException with the full type name when it is
 * not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.LocalDateTime;

abstract class Any_as_data_LocalDateTime
{
    public static LocalDateTime cast(Object value)
    {
        if (!(value instanceof LocalDateTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.LocalDateTime");
        }
        LocalDateTime result = (LocalDateTime)value;
        return result;
    }
}
