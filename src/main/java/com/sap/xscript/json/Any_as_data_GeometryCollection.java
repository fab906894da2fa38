/*
 * Returns the value as a GeometryCollection, throwing CastException with the full type name when
 * it is not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryCollection;

abstract class Any_as_data_GeometryCollection
{
    public static GeometryCollection cast(Object value)
    {
        if (!(value instanceof GeometryCollection))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryCollection");
        }
        GeometryCollection result = (GeometryCollection)value;
        return result;
    }
}
