/*
 * Parses a JSON configuration object into connection settings (host, port, protocol, relay path,
 * farm id) and a list of authentication configurations. The constructor walks the top-level keys.
 * For each entry of the "auth" array it reads the "type" string, maps it through authTypeMapping
 * to an AuthType, and lets that constant's ConfigParser build the AuthConfig. The OAuth2 and SAML2
 * parsers fill typed configs key by key and validate them, but fall back to a GenericConfig
 * holding the raw JSON as soon as they meet a key they don't know. Any unmapped type goes straight
 * to the generic parser. All fields are set in the constructor, and the getters return them as
 * stored.
 */
package com.sap.smp.client.mobileplace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidConfigurationParameters implements IValidConfigurationParameters {

    private static final long serialVersionUID = -2358908141954367720L;

    /**
     * Filled in array order from the "auth" entry; it stays empty, not null, when the JSON has no
     * "auth" key.
     */
    private List<AuthConfig> authConfigs;
    /**
     * Each connection field stays null when its key is absent from the JSON.
     */
    private String host;
    private String port;
    private String protocol;
    private String relayPath;
    private String farmId;



    /**
     * Keys are the exact "type" strings of an auth entry and the match is case-sensitive, so
     * "OAuth2" would not hit and would fall back to GENERIC via getAuthType.
     */
    private static final Map<String, AuthType> authTypeMapping = new HashMap<String, AuthType>() {

        private static final long serialVersionUID = 1776586931932303297L;

        {
            put("oauth2", AuthType.OAUTH2);
            put("saml2.web.post", AuthType.SAML2);
        }
    };

    /**
     * Package-private, so instances are built only from within this package. It throws
     * JSONException when "auth" is present but is not an array, or when an entry is not an object.
     */
    ValidConfigurationParameters(final JSONObject json) throws JSONException {
        authConfigs = new ArrayList<>();
        JSONArray names = json.names();
        for (int i = 0; i < names.length(); i++) {
            // Enum.valueOf matches the key name exactly and throws IllegalArgumentException for
            // any key not listed in MainJSONKeys, so an unexpected top-level key aborts
            // construction rather than being skipped.
            MainJSONKeys elementName =
                MainJSONKeys.valueOf(names.getString(i).toString());
            switch (elementName) {
            case host:
                host = json.getString(elementName.toString());
                break;
            case port:
                port = json.getString(elementName.toString());
                break;
            case protocol:
                protocol = json.getString(elementName.toString());
                break;
            case relaypath:
                relayPath = json.getString(elementName.toString());
                break;
            case farmid:
                farmId = json.getString(elementName.toString());
                break;
            case auth: {
                JSONArray authConfigsArray = json.getJSONArray(elementName.toString());
                for (int j = 0; j < authConfigsArray.length(); j++) {
                    JSONObject authConfigObject = authConfigsArray.getJSONObject(j);
                    // Both keys are checked up front, so a malformed entry fails with a clear
                    // IllegalStateException instead of a JSONException from the getters below.
                    if (!authConfigObject.has(AuthJSONKeys.type.toString())) {
                        throw new IllegalStateException("Missing 'type' key in authconfig");
                    }
                    if (!authConfigObject.has(AuthJSONKeys.config.toString())) {
                        throw new IllegalStateException("Missing 'config' key in authconfig");
                    }
                    String authTypeStr = authConfigObject.getString(AuthJSONKeys.type.toString());
                    // The original type string is passed on with the resolved AuthType, so a
                    // generic config still records which type the server sent.
                    AuthType authType = getAuthType(authTypeStr);
                    AuthConfig config =
                        authType.parse(authTypeStr,
                            authConfigObject.getJSONObject(AuthJSONKeys.config
                                .toString()));
                    authConfigs.add(config);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    // getter
    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public List<AuthConfig> getAuthConfigs() {
        return authConfigs;
    }

    /**
     * Maps unknown type strings to GENERIC instead of failing. For example, "basic" yields
     * GENERIC, while "saml2.web.post" yields SAML2.
     */
    private AuthType getAuthType(final String type) {
        AuthType result = authTypeMapping.get(type);
        if (result == null) {
            result = AuthType.GENERIC;
        }

        return result;
    }

    @Override
    public String getRelayPath() {
        return relayPath;
    }

    @Override
    public String getFarmId() {
        return farmId;
    }

    /**
     * Does no validation; it wraps whatever config object arrived together with the type string.
     */
    private static class GenericConfigParser implements ConfigParser {

        @Override
        public AuthConfig parse(final String authType, final JSONObject json) {
            GenericConfig config = new GenericConfig();
            config.setAuthType(authType);
            config.setConfigJSON(json);
            return config;
        }
    }

    private static class Saml2ConfigParser implements ConfigParser {

        /**
         * Full dotted key names as they appear in the config object; a key not listed here
         * triggers the generic fallback in parse.
         */
        private static final Map<String, AuthConfigKeys> keyMappings =
            new HashMap<String, AuthConfigKeys>() {

                private static final long serialVersionUID = -5839030282292244756L;

                {
                    put("saml2.web.post.authchallengeheader.name",
                        AuthConfigKeys.SAML2_AUTHCHALLENGEHEADER_NAME);
                    put("saml2.web.post.finish.endpoint.uri",
                        AuthConfigKeys.SAML2_FINISH_ENDPOINT_URI);
                    put("saml2.web.post.finish.endpoint.redirectparam",
                        AuthConfigKeys.SAML2_FINISH_ENDPOINT_REDIRECTPARAM);
                }
            };

        /**
         * Example: given {"saml2.web.post.finish.endpoint.uri": "/f", "x": 1}, whichever key comes
         * first, meeting "x" returns a GenericConfig with the whole object and discards the partly
         * filled Saml2Config. With only known keys, the Saml2Config is validated by
         * checkParameters before being returned.
         */
        @Override
        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {
            Saml2Config config = new Saml2Config();
            JSONArray names = json.names();
            for (int k = 0; k < names.length(); k++) {
                AuthConfigKeys authConfigElementName;
                try {
                    // The null check turns an unmapped key into an IllegalArgumentException, which
                    // the catch just below handles by falling back.
                    authConfigElementName =
                        keyMappings.get(names.getString(k));
                    if (authConfigElementName == null) {
                        throw new IllegalArgumentException(names.getString(k));
                    }
                } catch (IllegalArgumentException e) {
                    GenericConfig genericConfig = new GenericConfig();
                    genericConfig.setAuthType(authType);
                    genericConfig.setConfigJSON(json);
                    return genericConfig;
                }

                switch (authConfigElementName) {
                case SAML2_AUTHCHALLENGEHEADER_NAME:
                    config.setAuthHeaderName(json.getString(names.getString(k)));
                    break;
                case SAML2_FINISH_ENDPOINT_URI:
                    config.setFinishEndpointUri(json.getString(names.getString(k)));
                    break;
                case SAML2_FINISH_ENDPOINT_REDIRECTPARAM:
                    config.setFinishEndpointRedirectParam(json.getString(names.getString(k)));
                    break;
                default:
                    break;
                }
            }
            // Reached only when every key was recognized; the fallback path returns earlier, so a
            // GenericConfig never goes through this check.
            config.checkParameters();
            return config;
        }

        private enum AuthConfigKeys {
            SAML2_AUTHCHALLENGEHEADER_NAME,
            SAML2_FINISH_ENDPOINT_URI,
            SAML2_FINISH_ENDPOINT_REDIRECTPARAM
        }
    }

    /**
     * Same scheme as the SAML2 parser: known keys fill an OAuth2Config, and the first unknown key
     * returns a GenericConfig with the raw JSON.
     */
    private static class Oauth2ConfigParser implements ConfigParser {

        private static final Map<String, AuthConfigKeys> keyMappings =
            new HashMap<String, Oauth2ConfigParser.AuthConfigKeys>() {

                private static final long serialVersionUID = -6066228896539746279L;

                {
                    put("oauth2.authorizationEndpoint",
                        AuthConfigKeys.oauth2_authorizationEndpoint);
                    put("oauth2.clientID",
                        AuthConfigKeys.oauth2_clientID);
                    put("oauth2.grantType",
                        AuthConfigKeys.oauth2_grantType);
                    put("oauth2.scopes",
                        AuthConfigKeys.oauth2_scopes);
                    put("oauth2.tokenEndpoint",
                        AuthConfigKeys.oauth2_tokenEndpoint);
                }

            };

        @Override
        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {
            OAuth2Config config = new OAuth2Config();
            JSONArray names = json.names();
            for (int k = 0; k < names.length(); k++) {
                AuthConfigKeys authConfigElementName;
                try {
                    authConfigElementName =
                        keyMappings.get(names.getString(k));
                    if (authConfigElementName == null) {
                        throw new IllegalArgumentException(names.getString(k));
                    }
                } catch (IllegalArgumentException e) {
                    GenericConfig genericConfig = new GenericConfig();
                    genericConfig.setAuthType(authType);
                    genericConfig.setConfigJSON(json);
                    return genericConfig;
                }

                switch (authConfigElementName) {
                case oauth2_authorizationEndpoint:
                    config.setAuthorizationEndpont(json.getString(names.getString(k)));
                    break;
                case oauth2_clientID:
                    config.setClientID(json.getString(names.getString(k)));
                    break;
                case oauth2_grantType:
                    config.setGrantType(json.getString(names.getString(k)));
                    break;
                case oauth2_scopes:
                    // Scopes must be a JSON array of strings and their order is kept, so
                    // ["read","write"] becomes a two-element list in that order.
                    JSONArray scopesArray = json.getJSONArray(names.getString(k));
                    List<String> scopes = new ArrayList<>();
                    for (int l = 0; l < scopesArray.length(); l++) {
                        scopes.add(scopesArray.getString(l));
                    }
                    config.setScopes(scopes);
                    break;
                case oauth2_tokenEndpoint:
                    config.setTokenEndpoint(json.getString(names.getString(k)));
                    break;
                default:
                    break;
                }
            }
            // Runs only when all keys mapped, so validation applies to typed OAuth2 configs alone.
            config.checkParameters();
            return config;
        }

        private enum AuthConfigKeys {
            oauth2_authorizationEndpoint,
            oauth2_clientID,
            oauth2_grantType,
            oauth2_scopes,
            oauth2_tokenEndpoint,
        }
    }

    private interface ConfigParser {

        AuthConfig parse(String authType, JSONObject json) throws JSONException;
    }

    /**
     * Each constant owns one parser instance shared by every auth entry; the parsers keep no
     * fields, so reuse across entries carries no state between calls.
     */
    private enum AuthType {
        OAUTH2(new Oauth2ConfigParser()),
        SAML2(new Saml2ConfigParser()),
        GENERIC(new GenericConfigParser());

        private final ConfigParser parser;

        private AuthType(final ConfigParser parser) {
            this.parser = parser;
        }

        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {
            return parser.parse(authType, json);
        }
    }

    /**
     * Constant names are the literal lowercase JSON keys, because the constructor resolves keys
     * with valueOf and reads values back with toString.
     */
    private enum MainJSONKeys {
        host,
        port,
        protocol,
        relaypath,
        farmid,
        auth
    }

    /**
     * The lowercase names double as the JSON keys "type" and "config" inside each auth entry.
     */
    private enum AuthJSONKeys {
        type,
        config
    }
}
