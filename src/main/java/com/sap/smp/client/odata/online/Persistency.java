package com.sap.smp.client.odata.online;

import java.io.IOException;
import java.io.Serializable;

/**
 * A store of objects by key that outlives the process (the online store keeps its metadata in one).
 */
interface Persistency {

	/**
	 * The object kept under the key, or null.
	 */
	Object get(String key) throws IOException;

	/**
	 * Keeps the object under the key, in place of any object kept there before.
	 */
	void put(String key, Serializable value) throws IOException;

	void close() throws IOException;
}
