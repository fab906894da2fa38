/*
 * Casts a value to GeographyMultiPolygon, or throws CastException naming the target type; null
 * also throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyMultiPolygon;

abstract class Any_as_data_GeographyMultiPolygon
{
    public static GeographyMultiPolygon cast(Object value)
    {
        if (!(value instanceof GeographyMultiPolygon))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyMultiPolygon");
        }
        GeographyMultiPolygon result = (GeographyMultiPolygon)value;
        return result;
    }
}
