package com.sap.mobile.lib.sdmcache;

import com.sap.mobile.lib.sdmpersistence.ISDMPersistable;

/**
 * A cache that SDMPersistence stores and loads like any persistable object.
 */
@Deprecated
public interface ISDMCache extends ISDMPersistable
{
}
