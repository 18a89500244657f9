package app.core;

import android.content.Context;

/**
 * Mobile CCR Client API.
 */
public final class CcrClient {

	/** CCR engine. */
	private final CcrSession engine;

	/**
	 * Listener interface for error call-back.
	 */
	public interface ErrorListener {

		/**
		 * Session error listener.
		 */
		void onError();
	}

	/**
	 * Initializes a new client instance using the provided settings.
	 *
	 * @param context
	 *            the Context
	 * @param ccrUrl
	 *            the CCR service address
	 * @param clientUuid
	 *            the CCR client UUID
	 * @param clientPassword
	 *            the CCR client password
	 * @param sessionKey
	 *            the session key, may be null
	 * @param errorCallback
	 *            the error event call-back
	 */
	public CcrClient(
		final Context context,
		final String ccrUrl,
		final String clientUuid,
		final String clientPassword,
		final String sessionKey,
		final ErrorListener errorCallback) {

		// Every argument except sessionKey is required. A missing one fails with its parameter
		// name as the message before any session is built.
		if (null == context) {
			throw new NullPointerException("context");
		}
		if (null == ccrUrl) {
			throw new NullPointerException("ccrUrl");
		}
		if (null == clientUuid) {
			throw new NullPointerException("clientUuid");
		}
		if (null == clientPassword) {
			throw new NullPointerException("clientPassword");
		}
		if (null == errorCallback) {
			throw new NullPointerException("errorCallback");
		}

		final CcrTransport transport = new CcrTransport();
		// Each client owns one session, built with its own new transport.
		this.engine = new CcrSession(
			context,
			ccrUrl,
			clientUuid,
			clientPassword,
			DeviceInfo.get(),
			sessionKey,
			transport,
			errorCallback);
	}

	/**
	 * Gets the authentication token from the session.
	 *
	 * @return authentication token
	 */
	public final synchronized String getAuthToken() {
		// All getters synchronize on this client, so calls from several threads reach the session
		// one at a time.
		return this.engine.getAuthToken();
	}

	/**
	 * Gets the session key from the session.
	 *
	 * @return session key
	 */
	public final synchronized String getSessionKey() {
		return this.engine.getSessionKey();
	}

	/**
	 * Gets the status code from the session.
	 *
	 * @return status code
	 */
	public final synchronized int getStatusCode() {
		return this.engine.getStatusCode();
	}
}
