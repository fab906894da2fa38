/*
 * Converts raw HTTP response headers into a map keyed by the ODataResponse.Headers enum, and
 * decides whether a single request may be served from the cache.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponse.Headers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

final class InternalUtils {

	static Map<Headers, String> convertResponseHeaderMap(final Map<String, List<String>> responseHeaderMap, int statusCode) {
		Map<Headers, String> results = null;
		if (responseHeaderMap == null) {
			results = null;
		} else {
			results = new HashMap<Headers, String>();

			for (Entry<String, List<String>> entry : responseHeaderMap.entrySet()) {
				List<String> list = entry.getValue();
				String key = entry.getKey();

				// Header names are matched without case (a server may send "Etag" or "etag");
				// headers that are not part of the ODataResponse.Headers enum are ignored.
				if (key != null) {
					for (Headers header : Headers.values()) {
						if (header.name().equalsIgnoreCase(key)) {
							results.put(header, (list == null || list.isEmpty()) ? null : list.get(0));
						}
					}
				}
			}

			// The status code fills Code only when no header supplied a non-null Code value, so
			// status 404 with no Code header gives Code "404"; a null input map skips this and
			// returns null.
			if (results.get(Headers.Code) == null) {
				results.put(Headers.Code, String.valueOf(statusCode));
			}
		}
		return results;
	}
	
	static boolean useCacheForRequest(ODataRequestParamSingle requestParam) {
		boolean useCache = false;
		if (requestParam.getMode() == ODataRequestParamSingle.Mode.Read) {
			if (requestParam.getOptions() == null) {
				useCache  = true;
			} else {
				if (requestParam.getOptions().get("UseCache") == null) {
					useCache  = true;
				} else if (!"false".equals(requestParam.getOptions().get("UseCache"))) {
					useCache  = true;
				}
			}
		}
		return useCache;
	}
}
