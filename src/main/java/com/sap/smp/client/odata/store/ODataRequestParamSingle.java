package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Map;

/**
 * One request: what it does (mode), to which resource, with which payload and headers.
 */
public interface ODataRequestParamSingle extends ODataRequestParam, ODataRequestBatchItem {

	/**
	 * What a request does, each with its HTTP method.
	 */
	public static enum Mode {
		Read("GET"), Create("POST"), Update("PUT"), Patch("PATCH"), Delete("DELETE");

		private final String httpMethod;

		Mode(final String httpMethod) {
			this.httpMethod = httpMethod;
		}

		public String getHttpMethod() {
			return httpMethod;
		}

		/**
		 * The mode for an HTTP method in any case; MERGE is Patch. A method the metadata leaves
		 * out is GET, so null gives Read; an unknown method gives null.
		 */
		public static Mode getMode(final String httpMethod) {
			if (httpMethod == null) {
				return Read;
			}
			if ("MERGE".equalsIgnoreCase(httpMethod)) {
				return Patch;
			}
			for (Mode mode : values()) {
				if (mode.httpMethod.equalsIgnoreCase(httpMethod)) {
					return mode;
				}
			}
			return null;
		}
	}

	Mode getMode();

	void setMode(Mode mode);

	String getResourcePath();

	void setResourcePath(String resourcePath);

	Map<String, String> getOptions();

	void setOptions(Map<String, String> options);

	ODataPayload getPayload();

	void setPayload(ODataPayload payload);

	String getEtag();

	void setEtag(String etag);

	String getContentID();

	Map<String, String> getCustomHeaders();
}
