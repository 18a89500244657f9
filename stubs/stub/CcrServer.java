// Stand-in for the CCR sign-in service (not available here): signs clients in on 127.0.0.1
// against the client uuids and passwords it is given.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST {"client_uuid", "client_password", "session_key", "device"}: a known uuid with its password
 * gets 200 {"auth_token", "session_key"} (the session key sent is kept when it is that client's),
 * anything else 401.
 */
public final class CcrServer {
    private final HttpServer server;
    private final Map<String, String> clients;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public CcrServer(Map<String, String> clients) throws IOException {
        this.clients = clients;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ccr/v1/session", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ccr/v1/session";
    }

    /** The client uuid an auth token was issued to, null for a token never issued. */
    public String clientOf(String authToken) {
        return authToken == null ? null : tokens.get(authToken);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String uuid = text(request.get("client_uuid"));
        String password = text(request.get("client_password"));
        if (!"POST".equals(exchange.getRequestMethod()) || uuid == null || password == null
                || !password.equals(clients.get(uuid)) || !request.has("device")) {
            DoormanServer.send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String sessionKey = text(request.get("session_key"));
        if (sessionKey == null || !uuid.equals(sessions.get(sessionKey))) {
            sessionKey = UUID.randomUUID().toString();
            sessions.put(sessionKey, uuid);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, uuid);
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_token", token);
        answer.addProperty("session_key", sessionKey);
        DoormanServer.send(exchange, 200, answer.toString());
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
