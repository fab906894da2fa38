package com.sap.smp.client.mobileplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the configuration discovery service, which can't be had. Started by the tests on
 * 127.0.0.1 (a free port); point ConfigurationController at it with the system property
 * "com.sap.smp.client.mobileplace.server" set to {@link #baseUrl()}. It answers
 * GET /config-api.svc/ApplicationConfigurations/getApplicationConfiguration(AppConfigID='app:version',EmailAddress='address')
 * from the table filled by {@link #put}, and with a FAIL answer for an unknown app or address.
 */
public class DiscoveryServiceStandIn implements HttpHandler
{
	private static final Pattern FUNCTION = Pattern.compile(
			"/config-api\\.svc/ApplicationConfigurations/getApplicationConfiguration\\(AppConfigID='([^']*)',EmailAddress='([^']*)'\\)");

	/** App config id ("app:version") to e-mail address to configuration. */
	private final Map<String, Map<String, JSONObject>> table = new HashMap<String, Map<String, JSONObject>>();
	private HttpServer server;

	/**
	 * Adds a configuration: host, port, protocol, relay path, farm id and auth entries.
	 */
	public synchronized void put(String appConfigId, String email, JSONObject configuration)
	{
		Map<String, JSONObject> byEmail = table.get(appConfigId);
		if (byEmail == null)
		{
			byEmail = new HashMap<String, JSONObject>();
			table.put(appConfigId, byEmail);
		}
		byEmail.put(email.toLowerCase(), configuration);
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config-api.svc", this);
		server.start();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Matcher m = FUNCTION.matcher(exchange.getRequestURI().getPath());
			if (!"GET".equals(exchange.getRequestMethod()) || !m.matches())
			{
				reply(exchange, 404, fail("404", "No such function"));
				return;
			}
			JSONObject answer;
			synchronized (this)
			{
				Map<String, JSONObject> byEmail = table.get(m.group(1));
				if (byEmail == null)
					answer = fail("CONF_NOT_FOUND", "Unknown application configuration " + m.group(1));
				else if (!byEmail.containsKey(m.group(2).toLowerCase()))
					answer = fail("EMAIL_NOT_FOUND", "No configuration for " + m.group(2));
				else
					answer = byEmail.get(m.group(2).toLowerCase());
			}
			reply(exchange, 200, answer);
		} catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	private static JSONObject fail(String code, String message) throws JSONException
	{
		JSONObject error = new JSONObject().put("code", code).put("message", message).put("lang", "en")
				.put("logtoken", Long.toHexString(System.nanoTime()));
		return new JSONObject().put("status", "FAIL").put("error", error);
	}

	private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException
	{
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
