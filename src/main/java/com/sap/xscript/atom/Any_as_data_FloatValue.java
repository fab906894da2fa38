/*
 * Narrows an untyped object to FloatValue, throwing CastException when it is anything else.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.FloatValue;

abstract class Any_as_data_FloatValue
{
    public static FloatValue cast(Object value)
    {
        // Null is rejected here as well.
        if (!(value instanceof FloatValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.FloatValue");
        }
        FloatValue result = (FloatValue)value;
        return result;
    }
}
