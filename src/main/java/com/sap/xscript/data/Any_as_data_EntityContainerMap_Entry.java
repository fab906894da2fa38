package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntityContainerMap_Entry
{
    public static EntityContainerMap_Entry cast(Object value)
    {
        if (!(value instanceof EntityContainerMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityContainerMap_Entry");
        }
        EntityContainerMap_Entry result = (EntityContainerMap_Entry)value;
        return result;
    }
}
