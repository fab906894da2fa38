/*
 * Narrows a value to GeometryValue; anything else, including null, fails instanceof and throws
 * CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryValue;

abstract class Any_as_data_GeometryValue
{
    public static GeometryValue cast(Object value)
    {
        if (!(value instanceof GeometryValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryValue");
        }
        GeometryValue result = (GeometryValue)value;
        return result;
    }
}
