/*
 * Performs blocking GET requests and returns every outcome as a CompassHttpResult. synchronousGet
 * catches all exceptions, so callers check getError rather than catching. read drains and closes
 * the response stream before synchronousGet parses it.
 */
package com.pelnenix.bearing.net.httpclient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client for the app's JSON APIs.
 */
public final class CompassHttpClient {

    private static final CompassHttpClient INSTANCE = new CompassHttpClient();

    private CompassHttpClient() {
    }

    public static CompassHttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * GETs the URL on the calling thread and parses the body as JSON.
     */
    public CompassHttpResult synchronousGet(String url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestProperty("Accept", "application/json");
                final int status = connection.getResponseCode();
                // Any non-2xx status, such as 404 or 500, becomes an error and the body is not
                // read.
                if (status < 200 || status > 299) {
                    return new CompassHttpResult(new IOException("HTTP " + status + " for " + url), null);
                }
                final Object object = new JSONTokener(read(connection.getInputStream())).nextValue();
                // Top-level JSON that is neither array nor object, e.g. a body of 42 or "ok",
                // counts as a failure too.
                if (!(object instanceof JSONArray) && !(object instanceof JSONObject)) {
                    return new CompassHttpResult(new IOException("no JSON from " + url), null);
                }
                return new CompassHttpResult(null, object);
            } finally {
                // Runs on every path out of the inner try, including the early error returns.
                connection.disconnect();
            }
        } catch (Exception e) {
            return new CompassHttpResult(e, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of stream; read does not return 0 here because the
            // buffer is not empty.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
