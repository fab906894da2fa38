/*
 * Returns the value as a GeometryPolygon, throwing CastException with the full type name when it
 * is not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryPolygon;

abstract class Any_as_data_GeometryPolygon
{
    public static GeometryPolygon cast(Object value)
    {
        if (!(value instanceof GeometryPolygon))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryPolygon");
        }
        GeometryPolygon result = (GeometryPolygon)value;
        return result;
    }
}
