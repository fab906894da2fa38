/*
 * Narrows a value to GeographyCollection; anything else, including null, fails the instanceof test
 * and throws CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyCollection;

abstract class Any_as_data_GeographyCollection
{
    public static GeographyCollection cast(Object value)
    {
        if (!(value instanceof GeographyCollection))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyCollection");
        }
        GeographyCollection result = (GeographyCollection)value;
        return result;
    }
}
