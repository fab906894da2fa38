/*
 * Casts a value to GeographyValue, or throws CastException naming the target type; null also
 * throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyValue;

abstract class Any_as_data_GeographyValue
{
    public static GeographyValue cast(Object value)
    {
        if (!(value instanceof GeographyValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyValue");
        }
        GeographyValue result = (GeographyValue)value;
        return result;
    }
}
