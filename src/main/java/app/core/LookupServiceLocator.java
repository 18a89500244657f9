/*
 * Holds a single LookupService built on the first init call from the application context, and
 * builds the lookup endpoint URL from a LookupConfig. getInstance returns null until init has run.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class LookupServiceLocator {

	public interface LookupSource {
		public String getServerUrl();
		public JSONObject getPayload();
	}
			
	private static LookupService instance = null;

	/**
	 * Only the first call creates the service; later calls are ignored even when they pass other
	 * providers.
	 */
	public static synchronized void init(final Context context, final LookupConfig configProvider, final LookupExtras paramsProvider) {
		if (instance == null) {
			instance = new LookupService(context.getApplicationContext(), configProvider, paramsProvider);
		}
	}
	
	public static LookupService getInstance() {
		return instance;
	}
	
	/**
	 * Returns null when the base URL is empty, when fetching it threw an authentication network
	 * exception, or when the built URL is malformed.
	 */
	static URL buildUrl(LookupConfig configProvider, String locale) throws UltralightAuthenticationException {
		URL url = null;
		String baseUrl = null;
		try {
			baseUrl = configProvider.getUrl("obus", locale);
		} catch (UltralightAuthNetworkException e) {}
		Map<String, String> params = configProvider.getParams("obus", locale);
		if (!TextUtils.isEmpty(baseUrl)) {
			StringBuilder url_sb = new StringBuilder();
			url_sb.append(baseUrl);
			// The "/meta" suffix is added for this locale before any query parameters.
			if (locale.equalsIgnoreCase("android_ultralight_sample")){
					url_sb.append("/meta");
			}
			// Parameters are appended before the option here, the reverse of the order used in
			// LookupClient.fetchStatuses.
			LookupConfig.appendParams(url_sb, params, true);
			if (SettingsReader.getInstance().isEnabled("ULSETT_a4")) LookupConfig.appendOption(url_sb, false);
			try { url = new URL(url_sb.toString()); } catch (MalformedURLException e) { e.printStackTrace(); }
		}
		return url;
	}

}
