/*
 * Drives the SubscriptionManager singleton through states written with FsmsUpdateInformation.store
 * and checks the derived subscription state, licence tier, feature switches and listener calls.
 * Every change goes through the store helper, which also runs the main looper, so notifications
 * posted by a store have reached listeners before the next assertion. The expiry date is given
 * relative to the current clock. The last two arguments are the day counts that mark expiry as
 * soon or very soon.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.core.FeatureType.LicenseTier;
import app.core.SubscriptionStatus.SubscriptionState;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    private static final long DAY = 86400000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SubscriptionManager sm = SubscriptionManager.getInstance();
    private final FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(ctx);

    /**
     * fromNow is in milliseconds and may be negative for a date already past; idling the main
     * looper delivers whatever the store posted.
     */
    private void store(ServiceState state, long fromNow, int soon, int verySoon) {
        info.store(state, new Date(System.currentTimeMillis() + fromNow), soon, verySoon);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshInstallIsUndefinedWithLicensedFeaturesOff() {
        assertEquals(ServiceState.Undefined, sm.getServiceState());
        assertEquals(SubscriptionState.NotActivated, sm.getSubscriptionStatus().state);
        assertEquals(LicenseTier.NONE, LicenseTier.forCurrentStatus());
        assertFalse(FeatureType.ANTI_VIRUS.isEnabled(ctx));
        assertFalse(FeatureType.Availability.getInstance().isAvailable(ctx, FeatureType.ANTI_VIRUS));
    }

    @Test
    public void storedSubscribedStateTurnsAntiVirusOnAndNotifies() {
        // Writing a baseline first makes the later Subscribed store a real change, and it happens
        // before the listener is added, so heard counts only what follows.
        store(ServiceState.Undefined, 0, 14, 3);
        final List<Object[]> heard = new ArrayList<Object[]>();
        SubscriptionManager.SubscriptionListener l = new SubscriptionManager.SubscriptionListener() {
            @Override
            public void onStatusChanged(ServiceState s, SubscriptionStatus st) {
                heard.add(new Object[]{s, st.state});
            }
        };
        sm.addListener(l);
        try {
            ApplicationSettings as = ApplicationSettings.getInstance();
            // Scanning on install and on storage mount are both switched on, so the anti-virus
            // feature can count as enabled once subscribed.
            as.setBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, true);
            as.setBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, true);
            store(ServiceState.Subscribed, 365 * DAY, 14, 3);
            assertEquals(1, heard.size());
            assertArrayEquals(new Object[]{ServiceState.Subscribed, SubscriptionState.Valid}, heard.get(0));
            assertTrue(FeatureType.ANTI_VIRUS.isEnabled(ctx));
            // both scan settings are needed
            as.setBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);
            assertFalse(FeatureType.ANTI_VIRUS.isEnabled(ctx));
        } finally {
            // The manager is a shared singleton, so the listener is removed even when an assertion
            // fails, to avoid leaving it registered.
            sm.removeListener(l);
        }
    }

    @Test
    public void expiryThreeDaysAheadFollowsStoredDayCounts() {
        // With expiry three days out, a very-soon count of 5 covers 3 days and gives
        // ExpiresVerySoon. Counts 7 and 1 put it only in the soon window, and 1 and 0 leave it
        // Valid. A Trial state stays Trial with the same counts.
        store(ServiceState.Valid, 3 * DAY, 7, 5);
        assertEquals(SubscriptionState.ExpiresVerySoon, sm.getSubscriptionStatus().state);
        store(ServiceState.Valid, 3 * DAY, 7, 1);
        assertEquals(SubscriptionState.ExpiresSoon, sm.getSubscriptionStatus().state);
        store(ServiceState.Valid, 3 * DAY, 1, 0);
        assertEquals(SubscriptionState.Valid, sm.getSubscriptionStatus().state);
        store(ServiceState.Trial, 3 * DAY, 1, 0);
        assertEquals(SubscriptionState.Trial, sm.getSubscriptionStatus().state);
    }

    @Test
    public void tiersAndExpiry() {
        store(ServiceState.Free, 0, 14, 3);
        assertEquals(SubscriptionState.Free, sm.getSubscriptionStatus().state);
        assertTrue(FeatureType.Availability.getInstance().isAvailable(ctx, FeatureType.ANTI_VIRUS));
        assertFalse(FeatureType.Availability.getInstance().isAvailable(ctx, FeatureType.BROWSING_PROTECTION));
        store(ServiceState.Resigned, 30 * DAY, 14, 3);
        // Resigned with an expiry 30 days ahead still yields the full tier.
        assertEquals(LicenseTier.FULL, LicenseTier.forCurrentStatus());
        store(ServiceState.Expired, 30 * DAY, 14, 3);
        assertEquals(LicenseTier.NONE, LicenseTier.forCurrentStatus());
        assertEquals(SubscriptionState.Expired, sm.getSubscriptionStatus().state);
        // past expiry with a sound clock, the stored state stands
        store(ServiceState.Valid, -DAY, 14, 3);
        assertEquals(ServiceState.Valid, sm.getServiceState());
        // past expiry with the clock turned back, it has expired
        ApplicationSettings.getInstance().setLong(ApplicationSettings.Key.LAST_KNOWN_TIME, System.currentTimeMillis() + 2 * 3600000L);
        assertEquals(ServiceState.Expired, sm.getServiceState());
        assertEquals(SubscriptionState.Expired, sm.getSubscriptionStatus().state);
        assertEquals(LicenseTier.NONE, LicenseTier.forCurrentStatus());
    }
}
