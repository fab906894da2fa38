package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntityType
{
    public static EntityType cast(Object value)
    {
        if (!(value instanceof EntityType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityType");
        }
        EntityType result = (EntityType)value;
        return result;
    }
}
