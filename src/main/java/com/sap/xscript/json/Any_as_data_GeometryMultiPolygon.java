/*
 * Narrows a value to GeometryMultiPolygon; anything else, including null, fails the instanceof
 * test and throws CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryMultiPolygon;

abstract class Any_as_data_GeometryMultiPolygon
{
    public static GeometryMultiPolygon cast(Object value)
    {
        if (!(value instanceof GeometryMultiPolygon))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryMultiPolygon");
        }
        GeometryMultiPolygon result = (GeometryMultiPolygon)value;
        return result;
    }
}
