package attachmentsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an event's attachments API, which can't be had here: on a free loopback port it
 * answers a GET with the attachments that its caller put in, as a JSON array, filtered as the
 * real API filters them by the kind parameter, and with those whose deleted_at is set only when
 * deleted=included. status(...) makes it answer with an error instead.
 */
public final class AttachmentsApiServer implements AutoCloseable {

    private final Map<String, JSONObject> attachments = new LinkedHashMap<>();
    private final HttpServer server;
    private int status = 200;

    public AttachmentsApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The attachments API URL of an event, as the events table stores it. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + "/attachments";
    }

    /** Adds the attachment, or replaces the one of its oid. */
    public synchronized void put(JSONObject attachment) {
        attachments.put(attachment.optString("oid"), attachment);
    }

    public synchronized void status(int status) {
        this.status = status;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        final JSONArray answer = new JSONArray();
        for (JSONObject attachment : attachments.values()) {
            final boolean kindMatches = !query.containsKey("kind")
                    || query.get("kind").equals(attachment.optString("kind"));
            final boolean shown = attachment.isNull("deleted_at")
                    || "included".equals(query.get("deleted"));
            if (kindMatches && shown) {
                answer.put(attachment);
            }
        }
        final byte[] body = (status == 200 ? answer.toString() : "{\"error\":" + status + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
