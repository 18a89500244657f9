/*
 * Tests DoormanHelper against a DoormanServer, and in one case a CcrServer, both started in the
 * test with their URLs written into ApplicationSettings. The helper requests its services on
 * another thread and posts the parsed result to the main thread. Each test therefore polls with
 * await, idling the main looper, until listeners have heard. tearDown empties the helper singleton
 * by reflection and resets the shared CCR token, so the next test builds a fresh helper.
 */
package com.telteno.ms.doorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import core.TokenClient;
import stub.CcrServer;
import stub.DoormanServer;

@RunWith(RobolectricTestRunner.class)
public class DoormanHelperTest {
    private final List<DoormanServicesJSON> received = new ArrayList<DoormanServicesJSON>();
    private DoormanServer doorman;
    private CcrServer ccr;

    @Before
    public void setUp() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String[] ids = c.getResources().getStringArray(com.telteno.ms.R.array.doorman_svc_token_ids);
        // The server accepts only the credential pair formed by the first two entries of
        // doorman_svc_token_ids and offers one analytics service; the 3600 becomes the service ttl
        // checked later.
        doorman = new DoormanServer(Collections.singletonMap(ids[0], ids[1]),
                Collections.singletonMap("dis2.analytics", "https://analytics.test/v2"), 3600);
        ApplicationSettings.getInstance().setString(Key.DOORMAN_URL, doorman.url());
    }

    @After
    public void tearDown() throws Exception {
        Field instance = DoormanHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The old helper is unhooked from settings so it stops receiving setting changes.
        ApplicationSettings.getInstance().removeListener((DoormanHelper) instance.get(null));
        instance.set(null, null);
        TokenClient.ccrToken = null;
        doorman.stop();
        if (ccr != null) {
            ccr.stop();
        }
    }

    /** Waits for the token request thread, running what it posts to the main thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; a timeout just returns, leaving the
        // caller's assertions to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DoormanHelper start() {
        DoormanHelper helper = DoormanHelper.getInstance();
        helper.listeners.add(received::add);
        return helper;
    }

    @Test
    public void listenerReceivesParsedServices() throws Exception {
        start();
        await(() -> !received.isEmpty());
        DoormanServicesJSON.AllowedApis.Dis2.Analytics analytics = received.get(0).allowed_apis.dis2.analytics;
        assertEquals("https://analytics.test/v2", analytics.serviceUrl);
        assertEquals(3600, analytics.ttl);
        // With no CCR settings, the single request carried an empty CCR token.
        assertEquals(Arrays.asList(""), doorman.ccrTokens);
    }

    @Test
    public void changedClientUuidRequestsWithNewCcrToken() throws Exception {
        Map<String, String> clients = new HashMap<String, String>();
        clients.put("uuid-a", "pw");
        clients.put("uuid-b", "pw");
        ccr = new CcrServer(clients);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.setString(Key.CCR_URL, ccr.url());
        settings.setString(Key.CCR_CLIENT_PASSWORD, "pw");
        settings.setString(Key.CCR_CLIENT_UUID, "uuid-a");
        start();
        await(() -> received.size() == 1);
        // Changing the client UUID makes the helper request again, with a token the CCR server
        // issued for uuid-b.
        settings.setString(Key.CCR_CLIENT_UUID, "uuid-b");
        await(() -> received.size() == 2);
        assertEquals(2, doorman.ccrTokens.size());
        assertEquals("uuid-a", ccr.clientOf(doorman.ccrTokens.get(0)));
        assertEquals("uuid-b", ccr.clientOf(doorman.ccrTokens.get(1)));
    }

    @Test
    public void refusedRequestReachesNoListener() throws Exception {
        doorman.stop();
        // This server knows only other-client, so the app's credentials are refused.
        doorman = new DoormanServer(Collections.singletonMap("other-client", "x"), Collections.<String, String>emptyMap(), 1);
        ApplicationSettings.getInstance().setString(Key.DOORMAN_URL, doorman.url());
        List<String> bodies = new ArrayList<String>();
        start().tokenClient.responseListeners.add(bodies::add);
        await(() -> !bodies.isEmpty());
        // The token client hands its listeners a null body for the refused request, and nothing is
        // parsed for the services listeners.
        assertEquals(Arrays.asList((String) null), bodies);
        assertTrue(received.isEmpty());
    }
}
