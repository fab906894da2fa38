/*
 * Casts an arbitrary object to ComplexValueList; other values, null included, throw CastException.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.ComplexValueList;

abstract class Any_as_data_ComplexValueList
{
    public static ComplexValueList cast(Object value)
    {
        if (!(value instanceof ComplexValueList))
        {
            // The exception gets the rejected value and the qualified type name.
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexValueList");
        }
        ComplexValueList result = (ComplexValueList)value;
        return result;
    }
}
