/*
 * Narrows an untyped object to EntityValue, throwing CastException otherwise.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.EntityValue;

abstract class Any_as_data_EntityValue
{
    public static EntityValue cast(Object value)
    {
        // The check rejects null too, since instanceof is false for it.
        if (!(value instanceof EntityValue))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityValue");
        }
        EntityValue result = (EntityValue)value;
        return result;
    }
}
