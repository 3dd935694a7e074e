/*
 * Stand-in server (not part of the app): one request and its answer, with the parsing that the
 * parts share (query, url-encoded and multipart forms) and the ways they answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The constructor reads the whole body of a POST or PUT and fills params from the query first,
 * then from the form, so a form field overrides a query one of the same name; file fields of a
 * multipart form go to files.
 */
public class Exchange {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpExchange he;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private byte[] body;
    private boolean sent;

    Exchange(HttpExchange he) throws IOException {
        this.he = he;
        parse(he.getRequestURI().getRawQuery(), "UTF-8");
        if ("POST".equals(method()) || "PUT".equals(method())) {
            body = readAll(he.getRequestBody());
            String type = header("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.ISO_8859_1), charset(type));
            } else if (type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, files);
            }
        }
    }

    private static String charset(String type) {
        if (type != null && type.toLowerCase().contains("charset=")) {
            return type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
        }
        return "ISO-8859-1";
    }

    private void parse(String raw, String charset) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String host() {
        String h = he.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        int colon = h.indexOf(':');
        return (colon < 0 ? h : h.substring(0, colon)).toLowerCase();
    }

    public boolean secure() {
        return he instanceof com.sun.net.httpserver.HttpsExchange;
    }

    public String method() {
        return he.getRequestMethod();
    }

    /** The decoded path, without the query. */
    public String path() {
        return he.getRequestURI().getPath();
    }

    public String header(String name) {
        return he.getRequestHeaders().getFirst(name);
    }

    /** A query or form parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    public Map<String, String> params() {
        return params;
    }

    /** The bytes of an uploaded multipart file field, or null. */
    public byte[] file(String name) {
        return files.get(name);
    }

    public byte[] body() {
        return body == null ? new byte[0] : body;
    }

    public boolean sent() {
        return sent;
    }

    /**
     * Setting sent keeps the dispatcher from adding a 404 or 500 after a handler has answered; an
     * empty body goes out with length -1, which tells HttpExchange that no body follows.
     */
    public void send(int status, String type, byte[] bytes) throws IOException {
        sent = true;
        he.getResponseHeaders().set("Content-Type", type);
        he.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = he.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    public void send(int status, String type, String text) throws IOException {
        send(status, type + (type.contains("charset") ? "" : "; charset=utf-8"), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with the object as JSON. */
    public void json(int status, Object value) throws IOException {
        send(status, "application/json", MAPPER.writeValueAsString(value));
    }

    public void redirect(String location) throws IOException {
        sent = true;
        he.getResponseHeaders().set("Location", location);
        he.sendResponseHeaders(302, -1);
    }
}
