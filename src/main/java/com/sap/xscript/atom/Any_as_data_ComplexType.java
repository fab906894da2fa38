/*
 * Casts an arbitrary object to ComplexType, throwing CastException for anything else.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.ComplexType;

abstract class Any_as_data_ComplexType
{
    public static ComplexType cast(Object value)
    {
        // A null value fails instanceof too, so it throws here.
        if (!(value instanceof ComplexType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexType");
        }
        ComplexType result = (ComplexType)value;
        return result;
    }
}
