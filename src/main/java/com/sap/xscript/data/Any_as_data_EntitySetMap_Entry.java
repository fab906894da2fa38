package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntitySetMap_Entry
{
    public static EntitySetMap_Entry cast(Object value)
    {
        if (!(value instanceof EntitySetMap_Entry))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntitySetMap_Entry");
        }
        EntitySetMap_Entry result = (EntitySetMap_Entry)value;
        return result;
    }
}
