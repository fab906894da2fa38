/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's HTTP conversation with the OData service, through HttpURLConnection. Each request carries the
 * store's custom headers and cookies and those of the stream parameters: "key=value;" pairs, of which
 * proxy_host and proxy_port choose a proxy, custom_header=Name:Value adds a header and set_cookie=name=value
 * a cookie. PATCH is sent as POST with "X-HTTP-Method: MERGE", the OData V2 partial update.
 */
final class Http {
    static final class Reply {
        int status;
        String contentType;
        byte[] body;

        String text() {
            try {
                return new String(body, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final StringBuilder cookies = new StringBuilder();
    private Proxy proxy = Proxy.NO_PROXY;
    long bytesSent;
    long bytesRecv;

    Http(StoreInfo info, String parms) {
        headers.putAll(info.customHeaders);
        for (Map.Entry<String, String> c : info.customCookies.entrySet()) {
            addCookie(c.getKey() + "=" + c.getValue());
        }
        String proxyHost = null;
        int proxyPort = 0;
        for (String part : (parms == null ? "" : parms).split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1);
            if ("proxy_host".equals(key)) {
                proxyHost = value;
            } else if ("proxy_port".equals(key)) {
                proxyPort = Integer.parseInt(value.trim());
            } else if ("custom_header".equals(key) && value.indexOf(':') > 0) {
                headers.put(value.substring(0, value.indexOf(':')).trim(), value.substring(value.indexOf(':') + 1).trim());
            } else if ("set_cookie".equals(key)) {
                addCookie(value);
            }
        }
        if (proxyHost != null && proxyHost.length() > 0) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        }
    }

    private void addCookie(String cookie) {
        cookies.append(cookies.length() > 0 ? "; " : "").append(cookie);
    }

    Reply send(String method, String url, Map<String, String> extra, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(encode(url)).openConnection(proxy);
        try {
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) {
                c.setRequestProperty("X-HTTP-Method", "MERGE");
            }
            c.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (cookies.length() > 0) {
                c.setRequestProperty("Cookie", cookies.toString());
            }
            if (extra != null) {
                for (Map.Entry<String, String> h : extra.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                bytesSent += body.length;
            }
            Reply reply = new Reply();
            reply.status = c.getResponseCode();
            reply.contentType = c.getContentType();
            InputStream in = reply.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            reply.body = bytes.toByteArray();
            bytesRecv += reply.body.length;
            return reply;
        } finally {
            c.disconnect();
        }
    }

    /** Percent-encodes what may not stand in a URL as it is: spaces, quotes, controls and non-ASCII characters. */
    static String encode(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || c == '"' || c == '<' || c == '>' || c == '{' || c == '}' || c == '|'
                    || c == '\\' || c == '^' || c == '`') {
                sb.append(String.format("%%%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
