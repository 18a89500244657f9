/*
 * Checks SpApiService. onBind returns an SpApiManager only when the intent's action is the
 * SpApiInterface class name. A start command carrying the doorman URL, user and password extras
 * copies them into that same manager, which then fetches tokens from a local stub DoormanServer.
 */
package com.telteno.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telteno.ms.doorman.DoormanHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.core.SpApiInterface;
import app.core.SpApiManager;
import stub.DoormanServer;

@RunWith(RobolectricTestRunner.class)
public class SpApiServiceTest {

    @Test
    public void bindGivesManagerOnlyForInterfaceAction() {
        SpApiService service = Robolectric.buildService(SpApiService.class).create().get();
        assertTrue(service.onBind(new Intent(SpApiInterface.class.getName())) instanceof SpApiManager);
        // Any other action gets no binder.
        assertNull(service.onBind(new Intent("com.telteno.spapi.OTHER")));
    }

    @Test
    public void startSetsCredentialsAndRequestsTokens() throws Exception {
        // The stub accepts user "partner" with password "pw" and maps "dis2.analytics" to the URL
        // later expected among the tokens.
        DoormanServer doorman = new DoormanServer(Collections.singletonMap("partner", "pw"),
                Collections.singletonMap("dis2.analytics", "https://analytics.test/sp"), 60);
        try {
            SpApiService service = Robolectric.buildService(SpApiService.class).create().get();
            // Binding before the start command gives the test the same manager instance that the
            // start then configures.
            SpApiManager manager = (SpApiManager) service.onBind(new Intent(SpApiInterface.class.getName()));
            service.onStartCommand(new Intent().putExtra("INTENT_EXTRA_DOORMAN_URL", doorman.url())
                    .putExtra("INTENT_EXTRA_USER", "partner").putExtra("INTENT_EXTRA_PASSWD", "pw"), 0, 1);
            assertEquals("partner", manager.user);
            assertEquals("pw", manager.password);
            assertEquals(doorman.url(), manager.doormanUrl);
            // Tokens arrive asynchronously, so the test polls until getTokens is non-null before
            // checking its contents.
            DoormanHelperTest.await(() -> manager.getTokens() != null);
            assertTrue(manager.getTokens().contains("https://analytics.test/sp"));
        } finally {
            // Stopping in finally means a failed assertion does not leave the stub server running.
            doorman.stop();
        }
    }
}
