// Stand-in for the doorman token service (not available here): answers token requests on
// 127.0.0.1 from the clients and service table it is given.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST with HTTP Basic client id and secret and a body {"services": {name: version}, "ccr_token": t}.
 * A client not in the table gets 401. Each requested service with entries in the api table
 * ("service.api" to service address) is allowed with those apis, each with the given ttl and a new
 * bearer token; the others are listed in denies_apis.
 */
public final class DoormanServer {
    private final HttpServer server;
    private final Map<String, String> clients;
    private final Map<String, String> apis;
    private final int ttl;

    /** The ccr token of every accepted request, in order ("" when none was sent). */
    public final List<String> ccrTokens = new CopyOnWriteArrayList<String>();

    public DoormanServer(Map<String, String> clients, Map<String, String> apis, int ttl) throws IOException {
        this.clients = clients;
        this.apis = apis;
        this.ttl = ttl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doorman/v1/tokens", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/doorman/v1/tokens";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] pair = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (!"POST".equals(exchange.getRequestMethod()) || pair.length != 2 || !pair[1].equals(clients.get(pair[0]))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement ccr = request.get("ccr_token");
        ccrTokens.add(ccr == null || ccr.isJsonNull() ? "" : ccr.getAsString());
        JsonObject allowed = new JsonObject();
        JsonArray denied = new JsonArray();
        for (Map.Entry<String, JsonElement> service : request.getAsJsonObject("services").entrySet()) {
            JsonObject granted = new JsonObject();
            for (Map.Entry<String, String> api : apis.entrySet()) {
                String[] name = api.getKey().split("\\.", 2);
                if (name[0].equals(service.getKey())) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("service_url", api.getValue());
                    entry.addProperty("ttl", ttl);
                    JsonObject headers = new JsonObject();
                    headers.addProperty("Authorization", "Bearer " + UUID.randomUUID());
                    entry.add("headers", headers);
                    JsonObject params = new JsonObject();
                    params.addProperty("version", service.getValue().getAsString());
                    entry.add("params", params);
                    granted.add(name[1], entry);
                }
            }
            if (granted.size() > 0) {
                allowed.add(service.getKey(), granted);
            } else {
                denied.add(service.getKey());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("allowed_apis", allowed);
        answer.add("denies_apis", denied);
        send(exchange, 200, answer.toString());
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
