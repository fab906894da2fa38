package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_StructureType
{
    public static StructureType cast(Object value)
    {
        if (!(value instanceof StructureType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.StructureType");
        }
        StructureType result = (StructureType)value;
        return result;
    }
}
