/*
 * Returns the value as a GeometryMultiPoint, throwing CastException with the full type name when
 * it is not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryMultiPoint;

abstract class Any_as_data_GeometryMultiPoint
{
    public static GeometryMultiPoint cast(Object value)
    {
        if (!(value instanceof GeometryMultiPoint))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryMultiPoint");
        }
        GeometryMultiPoint result = (GeometryMultiPoint)value;
        return result;
    }
}
