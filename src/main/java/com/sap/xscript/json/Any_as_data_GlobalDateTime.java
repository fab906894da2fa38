/*
 * Casts a value to GlobalDateTime, or throws CastException naming the target type; null also
 * throws, since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.GlobalDateTime;

abstract class Any_as_data_GlobalDateTime
{
    public static GlobalDateTime cast(Object value)
    {
        if (!(value instanceof GlobalDateTime))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.GlobalDateTime");
        }
        GlobalDateTime result = (GlobalDateTime)value;
        return result;
    }
}
