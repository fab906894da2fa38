package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_ComplexValueList
{
    public static ComplexValueList cast(Object value)
    {
        if (!(value instanceof ComplexValueList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.ComplexValueList");
        }
        ComplexValueList result = (ComplexValueList)value;
        return result;
    }
}
