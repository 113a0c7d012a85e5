package com.zenrivio.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in server (StandInServer): one request as received (host without port,
 * method, path, query, headers, body) and its reply. The server keeps every call.
 */
public final class Call {

    public final String host;
    public final String method;
    public final String path;
    public final String query;
    public final Headers headers;
    public final byte[] body;
    private final HttpExchange exchange;
    private int status;

    Call(HttpExchange exchange, byte[] body) {
        this.exchange = exchange;
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        this.host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.query = exchange.getRequestURI().getRawQuery();
        this.headers = exchange.getRequestHeaders();
        this.body = body;
    }

    /** The body as UTF-8 text. */
    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A query parameter, decoded, or null. */
    public String param(String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The reply's status, 0 while none was sent. */
    public int status() {
        return status;
    }

    public boolean replied() {
        return status != 0;
    }

    public void reply(int status, String contentType, byte[] content) throws IOException {
        if (replied()) {
            return;
        }
        this.status = status;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** Replies with JSON text. */
    public void reply(int status, String json) throws IOException {
        reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return method + " " + host + path + (query == null ? "" : "?" + query) + " -> " + status;
    }
}
