/*
 * Casts a value to GeometryMultiLineString, or throws CastException naming the target type; null
 * also throws, since the instanceof test rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GeometryMultiLineString;

abstract class Any_as_data_GeometryMultiLineString
{
    public static GeometryMultiLineString cast(Object value)
    {
        if (!(value instanceof GeometryMultiLineString))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GeometryMultiLineString");
        }
        GeometryMultiLineString result = (GeometryMultiLineString)value;
        return result;
    }
}
