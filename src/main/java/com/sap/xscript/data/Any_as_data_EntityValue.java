package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntityValue
{
    public static EntityValue cast(Object value)
    {
        if (!(value instanceof EntityValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityValue");
        }
        EntityValue result = (EntityValue)value;
        return result;
    }
}
