// Stands in for the cloud reputation lookup server that LookupClient and ServerLookupConfig talk to.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;

/**
 * HTTP server on 127.0.0.1 (ephemeral port). POST /token hands out a bearer token; a POST to
 * any other path is a lookup: one key per line in the body, answered with a JSON object that has
 * an entry for each key found in the table. A table row is written as "name=value" fields split by
 * whitespace: fso_r, gen_r and ttls are numbers, infname2 a string, not_perm goes into cert_limit.
 * Fields not written are left out of the answer. A lookup without a token this server handed out,
 * or while refusals are pending, gets 401.
 */
public final class ReputationServer {

    private final HttpServer server;
    private final Map<String, String> table = new ConcurrentHashMap<String, String>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger refusals = new AtomicInteger();
    /** Lookups answered or refused, and tokens handed out. */
    public final AtomicInteger lookups = new AtomicInteger(), tokenRequests = new AtomicInteger();

    public ReputationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base address for the setting SettingsReader.SERVER_KEY. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String key, String fields) {
        table.put(key, fields);
    }

    /** The next n lookups are refused with 401. */
    public void refuse(int n) {
        refusals.set(n);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        String answer;
        int code = 200;
        if (ex.getRequestURI().getPath().endsWith("/token")) {
            tokenRequests.incrementAndGet();
            answer = UUID.randomUUID().toString();
            tokens.add(answer);
        } else {
            lookups.incrementAndGet();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            if (!known || refusals.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                code = 401;
                answer = "";
            } else {
                answer = answer(body).toString();
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JsonObject answer(String body) {
        JsonObject result = new JsonObject();
        for (String key : body.split("\n")) {
            String row = table.get(key.trim());
            if (row == null) continue;
            JsonObject entry = new JsonObject();
            for (String field : row.trim().split("\\s+")) {
                String[] nv = field.split("=", 2);
                if (nv.length < 2) continue;
                if (nv[0].equals("infname2")) entry.addProperty("infname2", nv[1]);
                else if (nv[0].equals("not_perm")) {
                    JsonObject limit = new JsonObject();
                    limit.addProperty("not_perm", nv[1]);
                    entry.add("cert_limit", limit);
                } else entry.addProperty(nv[0], Long.parseLong(nv[1]));
            }
            result.add(key.trim(), entry);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toString("UTF-8");
    }

    /** Runs until killed. Optional argument: a table file, one "key field=value ..." row a line. */
    public static void main(String[] args) throws IOException {
        ReputationServer s = new ReputationServer();
        if (args.length > 0) {
            for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
                String[] kv = line.trim().split("\\s+", 2);
                if (kv[0].length() > 0 && !kv[0].startsWith("#")) s.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        System.out.println(s.url());
    }
}
