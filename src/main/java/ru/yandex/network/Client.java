/*
 * Performs one blocking HTTP request. It opens the request URL with 30-second connect and read
 * timeouts and caching off, and turns any status of 400 or more into an IOException. Otherwise it
 * hands the body, status and headers to a new parser chosen by the request's method and returns
 * what that parser produces. The stream and the connection are released in finally, on every path
 * including parse failures.
 */
package ru.yandex.network;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends a request and decodes its answer with the parser of its method; an answer with an error
 * status is an IOException. It goes through HttpURLConnection, so the JVM's proxy settings apply.
 */
public final class Client {

    private static final int TIMEOUT = 30 * 1000;

    private Client() {
    }

    public static Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        InputStream in = null;
        try {
            // getResponseCode sends the request; every code below 400 reaches the parser,
            // including a 3xx left unfollowed.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + request.getUrl());
            }
            in = connection.getInputStream();
            return ParserFactory.create(request.getMethod()).parse(in, code, headersOf(connection));
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // getHeaderFields lists the status line under a null key; skipping it leaves only real
            // headers, turned into one BasicHeader per value.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[headers.size()]);
    }
}
