package com.sap.maf.tools.logon.configurator;

import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.mobileplace.Saml2Config;

/**
 * The SAML2 settings of the registration server for the conversations: the challenge header and
 * the finish endpoint of a {@link Saml2Config}, the endpoint resolved against the server's
 * address (protocol, host, port, relay path, farm id). Without a config no response carries the
 * challenge header.
 */
public class MySamlConfigProvider implements SAML2ConfigProvider {

	private final Saml2Config config;
	private final String baseUrl;

	public MySamlConfigProvider(Saml2Config config, String protocol, String host, int port, String relayPath,
			String farmId) {
		this.config = config;
		StringBuilder url = new StringBuilder(protocol).append("://").append(host).append(':').append(port);
		appendSegment(url, relayPath);
		if (!"0".equals(farmId)) {
			appendSegment(url, farmId);
		}
		baseUrl = url.toString();
	}

	private static void appendSegment(StringBuilder url, String segment) {
		if (segment != null && segment.length() > 0 && !segment.equals("/")) {
			if (!segment.startsWith("/")) {
				url.append('/');
			}
			url.append(segment);
		}
	}

	@Override
	public String getAuthChallengeHeaderName() {
		return config == null ? "" : config.getAuthHeaderName();
	}

	/**
	 * The finish endpoint; one given as a path is taken on the server's address.
	 */
	@Override
	public String getFinishEndpointURL() {
		if (config == null || config.getFinishEndpointUri() == null) {
			return null;
		}
		String uri = config.getFinishEndpointUri();
		if (uri.contains("://")) {
			return uri;
		}
		return baseUrl + (uri.startsWith("/") ? "" : "/") + uri;
	}

	@Override
	public String getFinishEndpointParameterName() {
		return config == null ? null : config.getFinishEndpointRedirectParam();
	}
}
