/*
 * Casts a value to StreamLink, or throws CastException naming the target type; null also throws,
 * since instanceof rejects it.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.StreamLink;

abstract class Any_as_data_StreamLink
{
    public static StreamLink cast(Object value)
    {
        if (!(value instanceof StreamLink))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.StreamLink");
        }
        StreamLink result = (StreamLink)value;
        return result;
    }
}
