package com.sap.smp.client.httpc;

import java.util.Map;

/**
 * State of one conversation that lives across its restarts, in named maps.
 */
public interface IContext
{
	/**
	 * @param name the name of the state map.
	 * @param create whether to create the map when it is missing.
	 * @return the map, or null when it is missing and <code>create</code> is false.
	 */
	Map<String, Object> getStateMap(String name, boolean create);
}
