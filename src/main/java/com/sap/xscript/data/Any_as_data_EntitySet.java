package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntitySet
{
    public static EntitySet cast(Object value)
    {
        if (!(value instanceof EntitySet))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntitySet");
        }
        EntitySet result = (EntitySet)value;
        return result;
    }
}
