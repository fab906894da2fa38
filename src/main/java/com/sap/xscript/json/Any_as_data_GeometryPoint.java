/*
 * Casts a value to GeometryPoint, or throws CastException naming the target type; null also
 * throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryPoint;

abstract class Any_as_data_GeometryPoint
{
    public static GeometryPoint cast(Object value)
    {
        if (!(value instanceof GeometryPoint))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryPoint");
        }
        GeometryPoint result = (GeometryPoint)value;
        return result;
    }
}
