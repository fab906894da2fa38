/*
 * Narrows a value to GeometryLineString; anything else, including null, fails instanceof and
 * throws CastException naming the target type.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryLineString;

abstract class Any_as_data_GeometryLineString
{
    public static GeometryLineString cast(Object value)
    {
        if (!(value instanceof GeometryLineString))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryLineString");
        }
        GeometryLineString result = (GeometryLineString)value;
        return result;
    }
}
