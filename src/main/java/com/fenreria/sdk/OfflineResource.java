package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The answer to {@link HttpRequest#download()}: status, response headers and the body stream.
 * {@link #close()} releases the connection.
 */
public class OfflineResource {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final InputStream stream;
    private final long contentLength;
    private final HttpURLConnection connection;

    OfflineResource(HttpURLConnection connection, int statusCode, Map<String, List<String>> headers,
            InputStream stream, long contentLength) {
        this.connection = connection;
        this.statusCode = statusCode;
        this.headers = headers;
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public InputStream getStream() {
        return stream;
    }

    /**
     * @return the Content-Length of the body, or -1 when the server gave none
     */
    public long getContentLength() {
        return contentLength;
    }

    public void close() {
        StreamUtils.closeQuietly(stream);
        connection.disconnect();
    }
}
