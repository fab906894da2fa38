/*
 * Narrows a value to GeographyPolygon; anything else, including null, fails instanceof and throws
 * CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyPolygon;

abstract class Any_as_data_GeographyPolygon
{
    public static GeographyPolygon cast(Object value)
    {
        if (!(value instanceof GeographyPolygon))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyPolygon");
        }
        GeographyPolygon result = (GeographyPolygon)value;
        return result;
    }
}
