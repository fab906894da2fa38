/*
 * Casts an arbitrary object to EnumType or throws CastException.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.EnumType;

abstract class Any_as_data_EnumType
{
    public static EnumType cast(Object value)
    {
        // Null fails instanceof, so it throws here as well.
        if (!(value instanceof EnumType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EnumType");
        }
        EnumType result = (EnumType)value;
        return result;
    }
}
