/*
 * Feeds a Robolectric ConnectivityManager shadow with hand-made NetworkInfo values and capability
 * events, then reads back NetworkStatus.state. The test covers how networks are ranked, and how
 * the ULSETT_a3 and ULSETT_a14 settings and the system data-roaming switch narrow what counts as
 * connected.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.core.NetworkStatus.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    /**
     * Builds a NetworkInfo that is either fully connected or fully disconnected, always available,
     * with subtype 0 and the given roaming flag.
     */
    private static NetworkInfo info(int type, boolean connected, boolean roaming) {
        NetworkInfo i = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        i.setRoaming(roaming);
        return i;
    }

    @Test
    public void updateStateRanksNetworksAndAppliesRoamingMobileAndMeteredSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        ScanCore.create(ctx, new ServerLookupConfig(ctx));
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        SettingsReader settings = SettingsReader.getInstance(ctx);
        NetworkStatus status = NetworkStatus.getInstance();
        // With both Wi-Fi and mobile up, Wi-Fi wins.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true, false));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true, false));
        status.updateState(ctx);
        assertEquals(ConnectionState.WIFI_AVAILABLE, status.state);
        // updateState returns whether the state changed, so a repeat with nothing new gives false.
        assertFalse(status.updateState(ctx));

        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false, false));
        assertTrue(status.updateState(ctx));
        assertEquals(ConnectionState.MOBILEDATA_AVAILABLE, status.state);
        // ULSETT_a3 at 0 rules mobile data out, so a connected mobile network alone gives
        // NO_CONNECTIVITY.
        settings.setString("ULSETT_a3", "0");
        status.updateState(ctx);
        assertEquals(ConnectionState.NO_CONNECTIVITY, status.state);
        // Back to 1, so this setting does not mask the roaming checks below.
        settings.setString("ULSETT_a3", "1");

        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true, true));
        // A roaming mobile network counts only while the system data-roaming setting is 1.
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
        status.updateState(ctx);
        assertEquals(ConnectionState.NO_CONNECTIVITY, status.state);
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
        status.updateState(ctx);
        assertEquals(ConnectionState.MOBILEDATA_AVAILABLE, status.state);

        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false, false));
        // With Wi-Fi and mobile both down, an active network of another type, here Ethernet, gives
        // OTHER_CONNECTION_AVAILABLE; with no active network the state is NO_CONNECTIVITY.
        cm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_ETHERNET, true, false));
        status.updateState(ctx);
        assertEquals(ConnectionState.OTHER_CONNECTION_AVAILABLE, status.state);
        cm.setActiveNetworkInfo(null);
        status.updateState(ctx);
        assertEquals(ConnectionState.NO_CONNECTIVITY, status.state);

        // With ULSETT_a14 off only a network that reports NOT_METERED is used.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true, false));
        settings.setString("ULSETT_a14", "0");
        // Wi-Fi is connected again, yet isConnected stays false until a capability event reports
        // NOT_METERED.
        assertFalse(status.isConnected(ctx));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Calls every callback registered with the shadow manager; the assertions after it pass
        // only because NetworkStatus registered one.
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        assertTrue(status.isConnected(ctx));
        assertEquals(ConnectionState.WIFI_AVAILABLE, status.state);
        // Removing NOT_METERED again makes isConnected false and sets the state to
        // NO_CONNECTIVITY.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        for (ConnectivityManager.NetworkCallback callback : cm.getNetworkCallbacks()) callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        assertFalse(status.isConnected(ctx));
        assertEquals(ConnectionState.NO_CONNECTIVITY, status.state);
    }
}
