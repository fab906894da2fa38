/*
 * Declares keyed storage for four kinds of payload: persistable objects, raw byte arrays, input
 * streams and caches. Objects and caches are loaded by filling an instance the caller passes in,
 * and those loads return a boolean rather than the object. Each cache method has an overload with
 * a key and one without. Encryption is set by giving the raw key bytes and the algorithm name
 * separately.
 */
package com.sap.mobile.lib.sdmpersistence;

import java.io.InputStream;

import com.sap.mobile.lib.sdmcache.ISDMCache;

/**
 * Keyed storage of objects, raw data, data streams and caches, optionally encrypted.
 */
@Deprecated
public interface ISDMPersistence
{
	void clear();
	
	boolean removeData(String key) throws SDMPersistenceException;
	
	boolean removeSDMCache() throws SDMPersistenceException;
	
	boolean removeSDMCache(String key) throws SDMPersistenceException;
	
	void storeObject(String key, ISDMPersistable object) throws SDMPersistenceException;
	
	<T extends ISDMPersistable> boolean loadObject(String key, T object) throws SDMPersistenceException;
	
	void storeRawData(String key, byte[] data) throws SDMPersistenceException;
	
	byte[] loadRawData(String key) throws SDMPersistenceException;
	
	void storeDataStream(String key, InputStream inputStream) throws SDMPersistenceException;
	
	InputStream loadDataStream(String key) throws SDMPersistenceException;
	
	boolean loadSDMCache(ISDMCache cache) throws SDMPersistenceException;
	
	boolean loadSDMCache(String key, ISDMCache cache) throws SDMPersistenceException;
	
	void storeSDMCache(ISDMCache cache) throws SDMPersistenceException;
	
	void storeSDMCache(String key, ISDMCache cache) throws SDMPersistenceException;
	
	void setEncryptionKey(byte[] secretKey, String secretKeyAlgorithm) throws SDMPersistenceException;
	
	boolean isDataPersisted(String key);
}
