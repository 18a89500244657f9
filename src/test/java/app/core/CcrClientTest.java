/*
 * Drives CcrClient against a stub CcrServer that knows one id and its secret; the assertions right
 * after each construction show that the client signs in while it is being constructed. A wrong
 * secret gives 401 and no token, and a stopped server gives CcrSession.NETWORK_ERROR; each failure
 * fires the error callback once, and the success fires it not at all.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stub.CcrServer;

@RunWith(RobolectricTestRunner.class)
public class CcrClientTest {

    @Test
    public void signInKeepsTokenAndSessionKeyOrReportsRefusal() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A one-slot array, so the lambdas can count error callbacks.
        int[] errors = {0};
        CcrServer server = new CcrServer(Collections.singletonMap("uuid-a", "secret"));
        try {
            CcrClient good = new CcrClient(c, server.url(), "uuid-a", "secret", null, () -> errors[0]++);
            assertEquals("uuid-a", server.clientOf(good.getAuthToken()));
            assertNotNull(good.getSessionKey());
            assertEquals(200, good.getStatusCode());
            assertEquals(0, errors[0]);

            CcrClient bad = new CcrClient(c, server.url(), "uuid-a", "wrong", null, () -> errors[0]++);
            assertEquals(401, bad.getStatusCode());
            assertNull(bad.getAuthToken());
            assertEquals(1, errors[0]);
        } finally {
            server.stop();
        }
        // Built after server.stop, so the same URL no longer answers.
        CcrClient unreachable = new CcrClient(c, server.url(), "uuid-a", "secret", null, () -> errors[0]++);
        assertEquals(CcrSession.NETWORK_ERROR, unreachable.getStatusCode());
        assertEquals(2, errors[0]);
    }
}
