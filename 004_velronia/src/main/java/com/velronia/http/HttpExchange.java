/*
 * Holds one request's connection, response stream and request writer together. HttpClient fills
 * the package-private fields directly after construction. close() closes the stream and then the
 * writer, so both must be set first.
 */
package com.velronia.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * This class keeps the connection and its streams of one request together
 */

public final class HttpExchange {

    HttpURLConnection connection;
    InputStream stream;
    OutputStreamWriter writer;
    
    public HttpExchange(HttpClient httpClient) {
    }

    public final void close() throws IOException {
        stream.close();
        writer.close();
    }

    public final HttpURLConnection getConnection() {
        return connection;
    }

    public final InputStream getStream() {
        return stream;
    }
}
