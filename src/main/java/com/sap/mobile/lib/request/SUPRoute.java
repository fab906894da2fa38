package com.sap.mobile.lib.request;

import java.util.Map;

/**
 * What requests to one server carry: header name to value (a value may be a list, such as the
 * cookies under "Cookie").
 */
public class SUPRoute {

	public Map<String, Object> supRoute;
}
