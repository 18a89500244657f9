package app.core;

import com.telteno.ms.settings.ServiceState;

/**
 * Answers questions about buying a subscription.
 */
public final class SubscriptionChecker {
    private static SubscriptionManager manager;

    /** Makes sure the subscription manager, and with it the stored state, is loaded. */
    public static synchronized void ensureInitialized() {
        if (manager == null) {
            manager = SubscriptionManager.getInstance();
        }
    }

    /** A subscription can be bought unless one is running already. */
    public static boolean isSubscribeAvailable(SubscriptionStatus status, ServiceState state) {
        return state != ServiceState.Subscribed;
    }
}
