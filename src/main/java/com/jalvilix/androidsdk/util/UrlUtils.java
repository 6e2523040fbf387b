/*
 * HTTP GET helpers. get opens a connection with 5000 ms connect and read timeouts and treats any
 * status but 200 as an IOException. It reads the whole body into memory, decodes it as UTF-8 and
 * always disconnects. resolveMcpFeed retries get and returns null when every attempt fails.
 */
package com.jalvilix.androidsdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class UrlUtils {

    private static final String logTag = "UrlUtils";

    private UrlUtils() {
    }

    /**
     * Fetches the MCP feed behind the URL, trying up to the given number of times; null when it
     * cannot be had.
     */
    public static String resolveMcpFeed(String url, int attempts) {
        // Attempts run back to back with no delay, and attempts of 0 or less makes no request and
        // returns null. Example: with 3, a failure followed by a success logs attempt 1 and
        // returns the body after two requests.
        for (int i = 0; i < attempts; i++) {
            try {
                return get(url);
            } catch (IOException e) {
                Logger.warn(logTag, "MCP feed " + url + " attempt " + (i + 1) + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The body of a GET; an answer other than 200 is an IOException.
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the non-200 throw, so each call releases its
            // connection.
            connection.disconnect();
        }
    }
}
