/*
 * Narrows an untyped object to DoubleValue or throws CastException.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.DoubleValue;

abstract class Any_as_data_DoubleValue
{
    public static DoubleValue cast(Object value)
    {
        // Null and every object that is not a DoubleValue fail this check and throw.
        if (!(value instanceof DoubleValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DoubleValue");
        }
        DoubleValue result = (DoubleValue)value;
        return result;
    }
}
