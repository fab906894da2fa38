/*
 * Substitutes EntitySet.undefined for a null entity set and passes any other value through.
 */
package com.sap.xscript.atom;

import com.sap.xscript.data.EntitySet;

abstract class Default_undefined_EntitySet {
    public static EntitySet ifNull(EntitySet value) {
        return (value == null) ? EntitySet.undefined : value;
    }
}
