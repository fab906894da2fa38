package com.sap.maf.tools.logon.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the registration server, started by tests on 127.0.0.1 (port 0). It serves
 * {@code http://127.0.0.1:port[prefix]/odata/applications/{v1|v2|v3|latest}/{appId}/Connections}:
 * POST registers (Basic credentials checked against its users; answers 201 with the new
 * connection, settings included, as {"d":{...,"ApplicationConnectionId":id}}), GET
 * Connections('id') reads a connection with its settings, PUT changes settings, DELETE
 * deregisters; {@code POST [prefix]/clientlogs} keeps what it receives. A GET of
 * {@link #PING_PATH} answers 200 as a gateway's ping does and is kept in {@link #pings}. Bad or
 * missing credentials get 401 with a Basic challenge; unknown paths and connections 404.
 */
public class RegistrationServer {

	private static final Pattern CONNECTIONS = Pattern
			.compile("(.*)/odata/applications/(?:v1|v2|v3|latest)/([^/]+)/Connections(?:\\('([^']*)'\\))?");

	/** The path whose GET answers as the gateway's ping path. */
	public static final String PING_PATH = "/ping";

	private final HttpServer server;
	private final String prefix;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> owners = new ConcurrentHashMap<String, String>();

	/** The settings every new connection starts with. */
	public final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
	/** Connection id to the connection's entity. */
	public final Map<String, JSONObject> connections = new ConcurrentHashMap<String, JSONObject>();
	/** The Cookie header of each request that had one. */
	public final List<String> cookies = new CopyOnWriteArrayList<String>();
	/** Bodies received on clientlogs. */
	public final List<String> clientLogs = new CopyOnWriteArrayList<String>();
	/** Path and query of each GET of the ping path. */
	public final List<String> pings = new CopyOnWriteArrayList<String>();

	/**
	 * @param prefix
	 *            relay path and farm id the server is reached under, such as "/relay/farm", or ""
	 */
	public RegistrationServer(String prefix) throws IOException {
		this.prefix = prefix;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void addUser(String user, String password) {
		users.put(user, password);
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestHeaders().containsKey("Cookie")) {
				cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
			}
			String user = authenticatedUser(ex);
			if (user == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"registration\"");
				send(ex, 401, null);
				return;
			}
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			if (path.equals(prefix + "/clientlogs") && method.equals("POST")) {
				clientLogs.add(body);
				send(ex, 201, null);
				return;
			}
			if (path.equals(PING_PATH) && method.equals("GET")) {
				pings.add(ex.getRequestURI().toString());
				send(ex, 200, new JSONObject());
				return;
			}
			Matcher m = CONNECTIONS.matcher(path);
			if (!m.matches() || !m.group(1).equals(prefix)) {
				send(ex, 404, null);
				return;
			}
			String id = m.group(3);
			if (id == null) {
				if (!method.equals("POST")) {
					send(ex, 405, null);
					return;
				}
				JSONObject entity = new JSONObject(settings);
				merge(entity, body);
				id = UUID.randomUUID().toString();
				entity.put("ApplicationConnectionId", id);
				connections.put(id, entity);
				owners.put(id, user);
				send(ex, 201, entity);
				return;
			}
			JSONObject entity = connections.get(id);
			if (entity == null || !user.equals(owners.get(id))) {
				send(ex, 404, null);
			} else if (method.equals("GET")) {
				send(ex, 200, entity);
			} else if (method.equals("PUT")) {
				merge(entity, body);
				entity.put("ApplicationConnectionId", id);
				send(ex, 204, null);
			} else if (method.equals("DELETE")) {
				connections.remove(id);
				owners.remove(id);
				send(ex, 204, null);
			} else {
				send(ex, 405, null);
			}
		} catch (JSONException e) {
			send(ex, 400, null);
		}
	}

	private static void merge(JSONObject entity, String body) throws JSONException {
		if (body.trim().isEmpty()) {
			return;
		}
		JSONObject changes = new JSONObject(body);
		Iterator<String> keys = changes.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			entity.put(key, changes.get(key));
		}
	}

	private String authenticatedUser(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && pair[1].equals(users.get(pair[0])) ? pair[0] : null;
	}

	private static void send(HttpExchange ex, int code, JSONObject entity) throws IOException {
		byte[] bytes = null;
		if (entity != null) {
			try {
				bytes = new JSONObject().put("d", entity).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			ex.getResponseHeaders().add("Content-Type", "application/json");
		}
		ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}
}
