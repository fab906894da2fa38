/*
 * Narrows a value to GeographyMultiPoint; anything else, including null, fails the instanceof test
 * and throws CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyMultiPoint;

abstract class Any_as_data_GeographyMultiPoint
{
    public static GeographyMultiPoint cast(Object value)
    {
        if (!(value instanceof GeographyMultiPoint))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyMultiPoint");
        }
        GeographyMultiPoint result = (GeographyMultiPoint)value;
        return result;
    }
}
