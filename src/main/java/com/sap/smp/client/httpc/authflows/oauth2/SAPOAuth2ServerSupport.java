package com.sap.smp.client.httpc.authflows.oauth2;

import android.net.Uri;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A plugin for supporting OAuth2 authentication with SAP Cloud Platform OAuth2 authorization server. This class
 * should be used with a {@link OAuth2ResponseFilter} to support all the details of the RFC-6749 protocol.
 * Supports in particular  the OAuth2 RFC implementations, for users and for SAP-destination backend connections.
 *
 * @see OAuth2ResponseFilter
 */
public class SAPOAuth2ServerSupport implements OAuth2ServerSupport{
	/**
	 * A mapper transforming backend connection ID to application ID. Useful to transform 
	 * RFC-supported connections to REST ones.
	 */
	public interface SAPOAuth2ServerSupportBackendConnectionMapper {
		String appIdOfBackendConnectionId(String backendConnectionId);
	}

	/**
	 * Identity mapping: the backend connection ID is used as the app ID unchanged.
	 */
	private enum SAPOAuth2ServerSupportDefaultMapper implements SAPOAuth2ServerSupportBackendConnectionMapper {
		inst;
		
		@Override
		public String appIdOfBackendConnectionId(String backendConnectionId) {
			return backendConnectionId;
		}
	}	
	
	private final Future<OAuth2Config> config;
	private final String clientId;
	private final Uri serverUrl;
	private final SAPOAuth2ServerSupportBackendConnectionMapper mapper;
	    
	
	/**
	 * Creates the support server. Works with the SAP Cloud Platform-hosted OAuth2 authorization server conforming to the RFC-6749.
	 * This constructor constructs a simple application-ID to backend connection ID mapper. You may want to replace it with a more sophisticated implementation
	 * if you need to establish a joint OData-RFC connection based on this class.
	 * @see SAPOAuth2ServerSupport#SAPOAuth2ServerSupport(Uri, String, String, String, Uri, SAPOAuth2ServerSupportBackendConnectionMapper)
	 */	
	public SAPOAuth2ServerSupport(Uri serverUrl, String clientId, String clientSecret, String scope, Uri redirectUri){
		this(serverUrl, clientId, clientSecret, scope, redirectUri, SAPOAuth2ServerSupportDefaultMapper.inst);
	}
	
	/**
	 * Creates the support server. See {@link SAPOAuth2ServerSupport#SAPOAuth2ServerSupport(Uri, String, String, String, Uri)} for more details.
	 * @see SAPOAuth2ServerSupport#SAPOAuth2ServerSupport(Uri, String, String, String, Uri)
	 */	
	public SAPOAuth2ServerSupport(Uri serverUrl, String clientId, String clientSecret, String scope, Uri redirectUri, SAPOAuth2ServerSupportBackendConnectionMapper backendConnectionMapper){
		Uri.Builder serverUrlBuilder = new Uri.Builder();
		// Path, query and fragment are dropped; only scheme and authority are compared and used
		// for storage URLs.
		this.serverUrl = serverUrlBuilder.scheme(serverUrl.getScheme()).encodedAuthority(serverUrl.getEncodedAuthority()).build(); //only scheme, host and port allowed
		this.clientId = clientId;
		this.mapper = backendConnectionMapper;
		
		//the authorization server host is derived from the tenant ID found in the server host name
		String host = serverUrl.getHost();
		// Example: host "p1-t2.example.net" has its dash at 2 and dot at 5. That gives "t2" and
		// ".example.net", so the auth server host is "oauthasservices-t2.example.net".
		int firstDashPos = host.indexOf('-');
		int firstDotPos = host.indexOf('.');
		// Rejects hosts with no dash, no dot, an empty part between them, or the first dot before
		// the first dash.
		if (firstDashPos == -1 || firstDotPos == -1 || firstDashPos + 1 >= firstDotPos) //the host name does not contain the SCP tenant ID
			throw new IllegalArgumentException(String.format("The specified server URL '%s' does not contain the SAP Cloud Platform tenant identifier. The first part of the host name must be of the <provider account ID>-<tenant ID> format.", serverUrl.toString()));
		String accountId = host.substring(firstDashPos + 1, firstDotPos);
		String remainingHostName = host.substring(firstDotPos);
		
		String remainingAuthorizationServerAddress = String.format("oauthasservices-%s%s", accountId, remainingHostName);
		Uri.Builder authTokenEndpointBuilder = new Uri.Builder();
		// An explicit port is copied unchanged; without one, none is added.
		Uri endpointUrl = authTokenEndpointBuilder.scheme(serverUrl.getScheme()).encodedAuthority(remainingAuthorizationServerAddress+(serverUrl.getPort() == -1?"":(":"+serverUrl.getPort()))).build(); //no port transformation
		Uri authorizationEndpointUrl = endpointUrl.buildUpon().appendEncodedPath("oauth2/api/v1/authorize").build();
		Uri tokenEndpointUrl = endpointUrl.buildUpon().appendEncodedPath("oauth2/api/v1/token").build();
		// With no redirect URI, the authorization server root is used.
		if(redirectUri == null)
			redirectUri = endpointUrl;
		// The config is built once; configForChallenge returns this same future for every
		// challenge.
		this.config = new CompletedFuture<OAuth2Config>(new OAuth2AuthCodeGrantConfig(authorizationEndpointUrl, tokenEndpointUrl, scope, clientId, clientSecret, redirectUri));
	}

	
	@Override
	public Future<Boolean> isSupportedEndpoint(Uri url) {
		// Without an explicit port, "http" maps to 80 and any other scheme to 443. The match uses
		// scheme, host and effective port; the path is ignored.
		long portOfInterlocutor = this.serverUrl.getPort()!=-1? this.serverUrl.getPort():(this.serverUrl.getScheme().equals("http")?80:443);
		long portOfRequest = url.getPort()!=-1? url.getPort():(url.getScheme().equals("http")?80:443);
		boolean result = portOfInterlocutor == portOfRequest &&
				this.serverUrl.getScheme().equals(url.getScheme()) &&
				this.serverUrl.getHost().equals(url.getHost());
		return new CompletedFuture<Boolean>(result);	
	}

	@Override
	public boolean canRecognizeChallengeInResponse(IReceiveEvent response) {
		int statusCode = response.getResponseStatusCode();
		String authenticationStatusHeader;
		// Only the first header value is read; a missing header counts as empty.
		List<String> statusHeaderList = (List<String>) response.getResponseHeaders().get("X-SMP-AUTHENTICATION-STATUS");
		if(statusHeaderList != null && !statusHeaderList.isEmpty()) 
			authenticationStatusHeader = statusHeaderList.get(0);
		else authenticationStatusHeader = "";
		// A 401 is always a challenge; a 400 is one only when the status header is exactly "1000".
		return statusCode == 401 || (statusCode == 400 && "1000".equals(authenticationStatusHeader));
	}

	@Override
	public Future<OAuth2Config> configForChallenge(IReceiveEvent challengeResponse) {
		return this.config;
	}

	@Override
	public Uri transformRequestUrlToStorageUrl(Uri requestUrl) {
		//1. Try using the odata/application class semantics
		String path = requestUrl.getPath();
		String appId = null;
		// Example: in "/odata/applications/v1/myapp/Items" the segment after the prefix ("v1") is
		// skipped, and the next one, "myapp", becomes the app ID.
		if(path.startsWith("/odata/applications/")) { //fair attempt at the app id extraction
			int appIdPathStartPos = "/odata/applications/".length();
			int appIdPathEndPos = path.indexOf("/",appIdPathStartPos);
			// Requires at least one character after the slash that ends the skipped segment.
			if(appIdPathEndPos != -1 && appIdPathEndPos < path.length()-1) { //there is room for the app id path in the request path
				String remainingSubstring = path.substring(appIdPathEndPos+1);
				int appIdEndPos = remainingSubstring.indexOf("/");
				appId = appIdEndPos != -1 ? remainingSubstring.substring(0,appIdEndPos) : remainingSubstring;
			}
		} 
		//fall back to RFC, if suspicion at odata
		if(appId == null && path.startsWith("/") && path.length()>3) {
			String backendConnectionId = path.substring(1);
			// The connection ID is the first path segment; the rest is the resource.
			if (backendConnectionId.indexOf('/') != -1)
				backendConnectionId = backendConnectionId.substring(0, backendConnectionId.indexOf('/'));
			appId = this.mapper.appIdOfBackendConnectionId(backendConnectionId);
		}
		// The storage URL is server scheme and authority, the app ID as one encoded path segment,
		// and client_id. With no app ID, including a mapper returning null, the request URL itself
		// is the storage URL.
		return appId!=null?new Uri.Builder().scheme(this.serverUrl.getScheme()).encodedAuthority(this.serverUrl.getEncodedAuthority()).appendPath(appId).appendQueryParameter("client_id", clientId).build():requestUrl;
	}
}
