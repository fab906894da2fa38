package com.sap.mobile.lib.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link SUPRoute} per server URL ("protocol://host:port") for the life of the process.
 */
public class RouteManager {

	private static final Map<String, SUPRoute> ROUTES = new HashMap<String, SUPRoute>();

	private RouteManager() {
	}

	public static synchronized SUPRoute getRoute(String url) {
		return ROUTES.get(url);
	}

	public static synchronized void addRoute(SUPRoute route, String url) {
		ROUTES.put(url, route);
	}
}
