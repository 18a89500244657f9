package app.core;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Where and how a lookup service is reached: base URL, query parameters and request headers
 * for a service name ("lorsp", "obus") and locale. reset() drops what authentication gave, so
 * the next getUrl authenticates again.
 */
public abstract class LookupConfig {

    /** Query option that ULSETT_a4 adds to every lookup. */
    static final String DEBUG_OPTION = "dbg=1";

    public abstract String getUrl(String service, String locale) throws UltralightAuthenticationException, UltralightAuthNetworkException;

    public abstract Map<String, String> getParams(String service, String locale);

    public abstract Map<String, String> getHeaders(String service, String locale);

    public abstract void reset();

    /** Appends each parameter URL-encoded, the first after "?" when first is true, the rest after "&". */
    public static void appendParams(StringBuilder sb, Map<String, String> params, boolean first) {
        if (params == null) return;
        try {
            for (Map.Entry<String, String> p : params.entrySet()) {
                sb.append(first ? "?" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
                first = false;
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void appendOption(StringBuilder sb, boolean first) {
        sb.append(first ? "?" : "&").append(DEBUG_OPTION);
    }
}
