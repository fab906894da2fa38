package com.sap.maf.tools.logon.core.reg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;

/**
 * The registration server's connection resource:
 * {@code {http|https}://host:port[/relay][/farm]/odata/applications/{version}/{appId}/Connections['(id)']}.
 * POST registers, GET reads the connection with its settings, PUT changes settings, DELETE
 * deregisters; a GET of the gateway's ping path logs on to the gateway. Bodies are JSON, the
 * entity under "d". Calls carry the backend user as Basic credentials, the cookies of the
 * server's route (those a SAML logon left there) and, over HTTPS, the client certificate set on
 * the core.
 */
public class RegistrationManager {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final int TIMEOUT_MS = 30000;

	private static X509KeyManager keyManager;

	private RegistrationManager() {
	}

	/**
	 * The client certificate used for the calls over HTTPS, or null.
	 */
	public static synchronized void setKeyManager(X509KeyManager km) {
		keyManager = km;
	}

	public static synchronized X509KeyManager getKeyManager() {
		return keyManager;
	}

	/**
	 * The connections URL, or a single connection's when connId is not null. A relay path or a farm
	 * id that is empty or "/" (and a farm id "0") is left out.
	 */
	public static URL getConnectionsUrl(LogonCoreContext ctx, String connId) throws IOException {
		StringBuilder path = new StringBuilder();
		appendSegment(path, ctx.getResourcePath(), false);
		appendSegment(path, ctx.getFarmId(), true);
		path.append("/odata/applications/").append(versionSegment(ctx.getRegistrationServiceVersion())).append('/')
				.append(ctx.getAppId()).append("/Connections");
		if (connId != null) {
			path.append("('").append(connId).append("')");
		}
		return serverUrl(ctx, path.toString());
	}

	/**
	 * The gateway's ping path on the server, with "sap-client=" and the gateway client when one is
	 * given.
	 */
	public static URL getPingUrl(LogonCoreContext ctx) throws IOException {
		StringBuilder path = new StringBuilder();
		appendSegment(path, ctx.getPingpath(), false);
		String client = ctx.getGatewayClient();
		if (client != null && client.length() > 0) {
			path.append(path.indexOf("?") < 0 ? '?' : '&').append("sap-client=").append(client);
		}
		return serverUrl(ctx, path.toString());
	}

	private static URL serverUrl(LogonCoreContext ctx, String path) throws IOException {
		int port;
		try {
			port = Integer.parseInt(ctx.getPort());
		} catch (NumberFormatException e) {
			throw new IOException("Invalid port: " + ctx.getPort());
		}
		return new URL(ctx.isHttps() ? "https" : "http", ctx.getHost(), port, path);
	}

	private static void appendSegment(StringBuilder path, String segment, boolean isFarm) {
		if (segment == null || segment.length() == 0 || segment.equals("/") || (isFarm && segment.equals("0"))) {
			return;
		}
		if (!segment.startsWith("/")) {
			path.append('/');
		}
		path.append(segment);
	}

	private static String versionSegment(AppSettings.SETTINGS_VERSION version) {
		switch (version) {
		case VERSION_V2:
			return "v2";
		case VERSION_V3:
			return "v3";
		case VERSION_LATEST:
			return "latest";
		default:
			return "v1";
		}
	}

	/**
	 * Sends one request and returns the entity of a successful answer ("d" of the JSON body, an
	 * empty object when there is no body).
	 * 
	 * @throws LogonCoreException
	 *             with the HTTP status as code when the server refuses, "80003" when it can't be
	 *             reached, "80002" when its answer can't be read
	 */
	public static JSONObject send(String method, URL url, String user, String password, JSONObject body)
			throws LogonCoreException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection && getKeyManager() != null) {
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(new KeyManager[] { getKeyManager() }, null, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
			}
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			String cookies = routeCookies(url);
			if (cookies.length() > 0) {
				conn.setRequestProperty("Cookie", cookies);
			}
			if (user != null) {
				String token = user + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(token.getBytes(UTF8), Base64.NO_WRAP));
			}
			if (body != null) {
				byte[] bytes = body.toString().getBytes(UTF8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new LogonCoreException(String.valueOf(code), method + " " + url + " answered " + code + " "
						+ conn.getResponseMessage());
			}
			String text = read(conn.getInputStream());
			return text.trim().length() == 0 ? new JSONObject() : new JSONObject(text).getJSONObject("d");
		} catch (IOException e) {
			throw new LogonCoreException("80003", "Server can't be reached: " + e.getMessage(), e);
		} catch (JSONException e) {
			throw new LogonCoreException("80002", "Server answer can't be read: " + e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new LogonCoreException("80001", "TLS setup failed: " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String routeCookies(URL url) throws IOException {
		StringBuilder cookies = new StringBuilder();
		SUPRoute route = RouteManager.getRoute(new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toString());
		Object list = route == null || route.supRoute == null ? null : route.supRoute.get("Cookie");
		if (list instanceof List) {
			for (Object o : (List<?>) list) {
				if (o instanceof Cookie) {
					cookies.append(cookies.length() > 0 ? "; " : "").append(((Cookie) o).getName()).append('=')
							.append(((Cookie) o).getValue());
				}
			}
		}
		return cookies.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		try {
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return new String(buf.toByteArray(), UTF8);
	}

	/**
	 * Offers one private key and its certificate under one alias.
	 */
	public static class MyX509KeyManager implements X509KeyManager {

		private final String alias;
		private final PrivateKey privateKey;
		private final X509Certificate certificate;

		public MyX509KeyManager(String alias, PrivateKey privateKey, X509Certificate certificate) {
			this.alias = alias;
			this.privateKey = privateKey;
			this.certificate = certificate;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return new String[] { alias };
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return this.alias.equals(alias) ? new X509Certificate[] { certificate } : null;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return this.alias.equals(alias) ? privateKey : null;
		}
	}
}
