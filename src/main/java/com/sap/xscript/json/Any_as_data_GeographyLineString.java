/*
 * Casts a value to GeographyLineString, or throws CastException naming the target type; null also
 * throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyLineString;

abstract class Any_as_data_GeographyLineString
{
    public static GeographyLineString cast(Object value)
    {
        if (!(value instanceof GeographyLineString))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyLineString");
        }
        GeographyLineString result = (GeographyLineString)value;
        return result;
    }
}
