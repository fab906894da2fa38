package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * Null fails instanceof, so it throws CastException rather than returning null.
 */
abstract class Any_as_data_EntityValueList
{
    public static EntityValueList cast(Object value)
    {
        if (!(value instanceof EntityValueList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityValueList");
        }
        EntityValueList result = (EntityValueList)value;
        return result;
    }
}
