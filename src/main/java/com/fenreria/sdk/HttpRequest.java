/*
 * Sends one HTTP request whose url, body, headers, alternating form params and shared connect/read
 * timeout are fixed by Builder. execute and executeForm go through post, which writes the bytes,
 * reads the reply as a UTF-8 string and disconnects. executeStream and download instead leave the
 * connection open and hand its stream to the caller. Every path opens its connection through open,
 * which refuses to connect after cancel and records the live connection so that cancel can
 * disconnect it from another thread.
 */
package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request on {@link HttpURLConnection}, made with {@link Builder}.
 */
public class HttpRequest {
    private static final int DEFAULT_TIMEOUT = 15000;

    private final String url;
    private final byte[] body;
    private final Map<String, String> headers;
    private final String[] params;
    private final int timeout;
    /**
     * Written by open and read by cancel on another thread, hence volatile; executeStream clears
     * it once the stream belongs to the caller.
     */
    private volatile HttpURLConnection connection;
    /**
     * Once true, every later open throws, so a request canceled before it starts never connects.
     */
    private volatile boolean canceled;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
        this.headers = builder.headers;
        this.params = builder.params;
        this.timeout = builder.timeout;
    }

    /**
     * POSTs the body; a missing Content-Type is sent as JSON.
     */
    public HttpResponse<String> execute() throws IOException {
        // hasHeader ignores case, so a caller's content-type header in any spelling is kept as
        // given.
        if (!hasHeader("Content-Type")) {
            headers.put("Content-Type", "application/json;charset=UTF-8");
        }
        // A null body is sent as an empty POST with a length of zero.
        return post(body != null ? body : new byte[0]);
    }

    /**
     * POSTs the form params, URL-encoded as UTF-8.
     */
    public HttpResponse<String> executeForm() throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are taken two at a time, and an odd count drops the last key: {a, 1, b} sends only
        // a=1.
        for (int i = 0; params != null && i + 1 < params.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            // encode turns a null key or value into an empty string.
            form.append(encode(params[i])).append('=').append(encode(params[i + 1]));
        }
        // Overwrites any Content-Type the caller set under this exact name.
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        return post(form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GETs the url; the body is the response stream (the error stream for an error status).
     */
    public HttpResponse<InputStream> executeStream() throws IOException {
        HttpURLConnection conn = open("GET");
        int code = conn.getResponseCode();
        // The stream is handed on: a cancel from now on must not close it under its reader.
        connection = null;
        // Below 400 the caller gets the input stream, otherwise the error stream, which
        // HttpURLConnection may return as null; the caller must close it.
        return new HttpResponse<>(code, code < 400 ? conn.getInputStream() : conn.getErrorStream());
    }

    /**
     * GETs the url with the headers given, for the offline cache; a 304 has no stream.
     */
    public OfflineResource download() throws IOException {
        HttpURLConnection conn = open("GET");
        int code = conn.getResponseCode();
        // Only a 2xx status opens the body, so a 304 or error gives a null stream while
        // OfflineResource still receives the connection and headers.
        InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : null;
        return new OfflineResource(conn, code, conn.getHeaderFields(), stream, conn.getContentLengthLong());
    }

    public void cancel() {
        canceled = true;
        // Reads the field once, so a concurrent executeStream clearing it cannot null it between
        // the check and the disconnect.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private HttpResponse<String> post(byte[] data) throws IOException {
        HttpURLConnection conn = open("POST");
        try {
            conn.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header instead of chunking.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            // A null stream yields a null body rather than an exception.
            return new HttpResponse<>(code, in == null ? null : StreamUtils.readString(in, "UTF-8"));
        } finally {
            // Runs even when writing or reading throws; the body has already been read into a
            // string by this point.
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String method) throws IOException {
        // Only guards the start; a cancel arriving later reaches the request through the
        // connection field set below.
        if (canceled) {
            throw new IOException("canceled");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Published so cancel can disconnect it while the caller blocks in getResponseCode or in
        // reading.
        connection = conn;
        return conn;
    }

    private boolean hasHeader(String name) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Builds an {@link HttpRequest}.
     */
    public static class Builder {
        private final String url;
        private byte[] body;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String[] params;
        /**
         * 15 seconds unless timeout is called.
         */
        private int timeout = DEFAULT_TIMEOUT;

        public Builder(String url) {
            this.url = url;
        }

        public Builder body(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * @param params form keys and values, alternating
         */
        public Builder setParams(String... params) {
            this.params = params;
            return this;
        }

        /**
         * @param timeout connect and read timeout in milliseconds
         */
        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }

    /**
     * A status code and the body read or opened.
     */
    public static class HttpResponse<T> {
        public final int statusCode;
        public final T body;

        public HttpResponse(int statusCode, T body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
