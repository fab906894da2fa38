package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntityContainer
{
    public static EntityContainer cast(Object value)
    {
        if (!(value instanceof EntityContainer))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityContainer");
        }
        EntityContainer result = (EntityContainer)value;
        return result;
    }
}
