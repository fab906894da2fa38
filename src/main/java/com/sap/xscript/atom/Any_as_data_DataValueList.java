/*
 * Casts an arbitrary object to DataValueList, throwing CastException when it is not one.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.CastException;
import com.sap.xscript.data.DataValueList;

abstract class Any_as_data_DataValueList
{
    public static DataValueList cast(Object value)
    {
        // instanceof is false for null, so null throws here.
        if (!(value instanceof DataValueList))
        {
            throw CastException.cannotCast(value, "com.sap.xscript.data.DataValueList");
        }
        DataValueList result = (DataValueList)value;
        return result;
    }
}
