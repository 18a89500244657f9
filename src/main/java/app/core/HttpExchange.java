/*
 * Sends one POST body to a fixed URL, opening a new connection for each attempt. execute retries
 * at once, without waiting, while writing the body or reading the status fails, and maps the
 * outcome to a numeric code. The public counters and response are read after the call: elapsed and
 * response are reset on each execute, while bytes keeps adding up across calls.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One POST to a server. execute gives 0 on HTTP 200, 102 when the server refuses the
 * authentication (401/403) and 104 when the server is not reached; any other HTTP status is an
 * IOException. Counters: elapsed ms, retries made, bytes sent and received.
 */
public final class HttpExchange {

    private final URL url;
    private final int timeout;
    private final String contentType;
    private final Map<String, String> headers;
    private final String agent;
    private final boolean followRedirects;

    public final StringBuilder response = new StringBuilder();
    /**
     * retries is the loop counter, so it ends as the number of extra attempts made. bytes counts
     * the body once per attempt that wrote it, plus the response size.
     */
    public long elapsed, retries, bytes;
    public boolean networkError;

    public HttpExchange(URL url, int timeout, String contentType, Map<String, String> headers, String agent, boolean followRedirects) {
        this.url = url;
        this.timeout = timeout;
        this.contentType = contentType;
        this.headers = headers;
        this.agent = agent;
        this.followRedirects = followRedirects;
    }

    /** Posts body, trying again up to maxRetries times while the server cannot be reached. */
    public int execute(String body, int maxRetries) throws IOException {
        final long start = System.currentTimeMillis();
        // Encoded once and resent unchanged on every attempt.
        final byte[] out = body.getBytes(StandardCharsets.UTF_8);
        response.setLength(0);
        networkError = false;
        try {
            // maxRetries 2 allows up to 3 attempts: retries 0, 1 and 2.
            for (retries = 0; ; retries++) {
                // An IOException from openConnection itself is not retried and propagates to the
                // caller.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setInstanceFollowRedirects(followRedirects);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    if (agent != null) conn.setRequestProperty("User-Agent", agent);
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    int code;
                    try {
                        OutputStream os = conn.getOutputStream();
                        os.write(out);
                        os.close();
                        // Counted before the status is read, so an attempt that then fails still
                        // adds to bytes.
                        bytes += out.length;
                        code = conn.getResponseCode();
                    } catch (IOException e) {
                        // A failed write or status read counts as unreachable. After the last
                        // allowed attempt, networkError is set and 104 is returned.
                        if (retries < maxRetries) continue;
                        networkError = true;
                        return 104;
                    }
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) return 102;
                    // The finally blocks still disconnect and set elapsed before this propagates.
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    in.close();
                    bytes += buf.size();
                    // The whole body is decoded as UTF-8 only after it has been read completely.
                    response.append(buf.toString("UTF-8"));
                    return 0;
                } finally {
                    // Runs on every exit from the attempt, including continue, so each retry
                    // starts on a fresh connection.
                    conn.disconnect();
                }
            }
        } finally {
            // Covers every attempt, and is set even when execute throws.
            elapsed = System.currentTimeMillis() - start;
        }
    }
}
