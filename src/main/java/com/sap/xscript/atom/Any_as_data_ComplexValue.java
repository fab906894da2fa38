/*
 * Narrows an untyped object to ComplexValue, or throws a CastException naming the wanted type.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.ComplexValue;

abstract class Any_as_data_ComplexValue
{
    public static ComplexValue cast(Object value)
    {
        // Null also lands here and throws.
        if (!(value instanceof ComplexValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexValue");
        }
        ComplexValue result = (ComplexValue)value;
        return result;
    }
}
