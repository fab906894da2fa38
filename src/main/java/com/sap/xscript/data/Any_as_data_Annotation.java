package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_Annotation
{
    public static Annotation cast(Object value)
    {
        if (!(value instanceof Annotation))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.Annotation");
        }
        Annotation result = (Annotation)value;
        return result;
    }
}
