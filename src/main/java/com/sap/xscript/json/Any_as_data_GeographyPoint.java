/*
 * Returns the value as a GeographyPoint, throwing CastException with the full type name when it is
 * not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyPoint;

abstract class Any_as_data_GeographyPoint
{
    public static GeographyPoint cast(Object value)
    {
        if (!(value instanceof GeographyPoint))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyPoint");
        }
        GeographyPoint result = (GeographyPoint)value;
        return result;
    }
}
