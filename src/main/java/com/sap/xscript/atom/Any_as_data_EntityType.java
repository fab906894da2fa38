/*
 * Casts an arbitrary object to EntityType; a mismatch throws CastException.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.EntityType;

abstract class Any_as_data_EntityType
{
    public static EntityType cast(Object value)
    {
        // Null fails instanceof as well, so it is rejected too.
        if (!(value instanceof EntityType))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityType");
        }
        EntityType result = (EntityType)value;
        return result;
    }
}
