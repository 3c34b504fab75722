/*
 * Part of the backend stand-in (see Backend): one parsed request.
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request: method, path, the parameters of the query and of a form body (names without regard
 * to case; a name given twice keeps its last value, so a paging PageIndex appended to a URL that
 * already has pageindex wins), the files of a multipart body, and the session's user.
 */
public final class Request {

    public final String method;
    public final String path;
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    public final byte[] body;
    private final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Backend backend;

    Request(Backend backend, String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
        this.backend = backend;
        this.method = method;
        this.path = path;
        this.body = body != null ? body : new byte[0];
        this.headers.putAll(headers);
        parseQuery(rawQuery);
        String type = this.headers.get("Content-Type");
        if (type != null && this.body.length > 0) {
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/form-data")) {
                parseMultipart(type);
            } else if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(this.body, StandardCharsets.UTF_8));
            }
        }
    }

    static Request parse(HttpExchange exchange, Backend backend) throws IOException {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey(), h.getValue().get(0));
            }
        }
        return new Request(backend, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
    }

    /** A GET request as the app would send it (for tests and for areas that call each other). */
    public static Request get(Backend backend, String pathAndQuery) {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        return new Request(backend, "GET", path.startsWith("/") ? path : "/" + path,
                q < 0 ? null : pathAndQuery.substring(q + 1), new TreeMap<String, String>(), null);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public Map<String, String> params() {
        return params;
    }

    /** The content of a file part of a multipart body. */
    public byte[] file(String name) {
        return files.get(name);
    }

    public Backend backend() {
        return backend;
    }

    public Store store() {
        return backend.store();
    }

    /** The user of the request's sessionid, or null. */
    public JsonObject user() {
        return backend.store().sessionUser(param("sessionid"));
    }

    /** The user of the request's sessionid; an error envelope (10005) without one. */
    public JsonObject requireUser() throws Backend.Failure {
        JsonObject user = user();
        if (user == null) {
            throw new Backend.Failure(Backend.LOGIN_ERROR, "请先登录");
        }
        return user;
    }

    private void parseQuery(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(key, value);
        }
    }

    /** Percent-decodes as UTF-8; text that is not valid percent-encoding is kept as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void parseMultipart(String contentType) {
        int b = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + 9).trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipCrlf(start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            // the CRLF before the next delimiter belongs to it
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            readPart(start, end);
            pos = next;
        }
    }

    private void readPart(int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, sep, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = attribute(head, "name");
        String fileName = attribute(head, "filename");
        int contentStart = headerEnd + sep.length;
        byte[] content = new byte[Math.max(0, end - contentStart)];
        System.arraycopy(body, contentStart, content, 0, content.length);
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, content);
        } else {
            // The app URL-encodes most text values.
            params.put(name, decode(new String(content, StandardCharsets.UTF_8)));
        }
    }

    private static String attribute(String head, String attr) {
        String lower = head.toLowerCase(Locale.ROOT);
        int i = -1;
        while ((i = lower.indexOf(attr + "=\"", i + 1)) >= 0) {
            // "name=" must not be the tail of "filename="
            if (i == 0 || !Character.isLetter(lower.charAt(i - 1))) {
                int s = i + attr.length() + 2;
                int e = head.indexOf('"', s);
                return e < 0 ? null : head.substring(s, e);
            }
        }
        return null;
    }

    private int skipCrlf(int i) {
        if (i + 1 < body.length && body[i] == '\r' && body[i + 1] == '\n') {
            return i + 2;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
