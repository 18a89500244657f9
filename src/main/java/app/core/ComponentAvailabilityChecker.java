package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app's online parts may use the network now.
 */
public final class ComponentAvailabilityChecker {

    /**
     * True when a network is connected and, unless mobile data is allowed, it is not metered.
     */
    public static boolean isConnectionAllowed(Context context, boolean mobileDataAllowed) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return mobileDataAllowed || !cm.isActiveNetworkMetered();
    }
}
