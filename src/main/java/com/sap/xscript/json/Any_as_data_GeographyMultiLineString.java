/*
 * Returns the value as a GeographyMultiLineString, throwing CastException with the full type name
 * when it is not one, null included.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeographyMultiLineString;

abstract class Any_as_data_GeographyMultiLineString
{
    public static GeographyMultiLineString cast(Object value)
    {
        if (!(value instanceof GeographyMultiLineString))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeographyMultiLineString");
        }
        GeographyMultiLineString result = (GeographyMultiLineString)value;
        return result;
    }
}
