/*
 * Casts an arbitrary object to EntityValueList, throwing CastException for any other value.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.EntityValueList;

abstract class Any_as_data_EntityValueList
{
    public static EntityValueList cast(Object value)
    {
        // A null value fails this test and throws.
        if (!(value instanceof EntityValueList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.EntityValueList");
        }
        EntityValueList result = (EntityValueList)value;
        return result;
    }
}
