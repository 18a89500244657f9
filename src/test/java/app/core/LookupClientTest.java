/*
 * Runs LookupClient against a stub ReputationServer whose entries are space-separated key=value
 * fields. Each test checks the status of a lookup, the fields written into each Detection and what
 * lands in the static LookupClient.store cache.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.core.Detections.Detection;
import app.core.LookupClient.LookupResult.LookupStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ReputationServer;

@RunWith(RobolectricTestRunner.class)
public class LookupClientTest {
    private Context ctx;
    private ReputationServer server;
    private LookupClient client;

    /**
     * The stub's URL goes into SettingsReader before ServerLookupConfig is built, and ScanCore is
     * created with that config before the client.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new ReputationServer();
        SettingsReader.getInstance(ctx).setString(SettingsReader.SERVER_KEY, server.url());
        ServerLookupConfig config = new ServerLookupConfig(ctx);
        ScanCore.create(ctx, config);
        client = new LookupClient(config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps each key in a Detection with nothing filled in yet.
     */
    private static List<Detection> detections(String... keys) {
        List<Detection> list = new ArrayList<>();
        for (String k : keys) list.add(new Detection(k));
        return list;
    }

    @Test
    public void fillsKnownKeysCachesThemAndMarksUnknownKeys() {
        server.put("aa", "fso_r=95 ttls=3600 infname2=Android/Trojan.Fake not_perm=[\"android.permission.SEND_SMS\"]");
        List<Detection> list = detections("aa", "bb");
        // One unknown key makes the whole lookup ERROR, even though the known key was filled.
        assertEquals(LookupStatus.ERROR, client.lookup(list).status);
        assertEquals(95, list.get(0).score);
        assertEquals("Android/Trojan.Fake", list.get(0).label);
        assertEquals("[\"android.permission.SEND_SMS\"]", list.get(0).permissions);
        // The unknown key is marked with score -2 and, having no entry, is not cached.
        assertEquals(-2, list.get(1).score);
        assertEquals(95, LookupClient.store.get("aa").score);
        assertNull(LookupClient.store.get("bb"));
    }

    @Test
    public void statusFieldFollowsZ29AndOnlyEntriesWithTtlsAreCached() {
        // With ULSETT_z29 set to 1 the score comes from gen_r: aa has fso_r=5 and gen_r=95 and
        // ends with 95.
        SettingsReader.getInstance(ctx).setString("ULSETT_z29", "1");
        server.put("aa", "fso_r=5 gen_r=95 ttls=60");
        server.put("cc", "gen_r=50");
        List<Detection> list = detections("aa", "cc");
        assertEquals(LookupStatus.OK, client.lookup(list).status);
        assertEquals(95, list.get(0).score);
        assertEquals(50, list.get(1).score);
        assertEquals(95, LookupClient.store.get("aa").score);
        // cc has no ttls field, so it is filled but not cached.
        assertNull(LookupClient.store.get("cc"));
    }

    @Test
    public void reportsMoreAvailablePastFiftyKeys() {
        List<Detection> list = new ArrayList<>();
        // Keys k0 to k50 make 51, one more than a lookup takes: k49 is filled with 1, while k50
        // keeps -1 and the status is OK_MORE_AVAILABLE.
        for (int i = 0; i <= 50; i++) {
            list.add(new Detection("k" + i));
            server.put("k" + i, "fso_r=1 ttls=60");
        }
        assertEquals(LookupStatus.OK_MORE_AVAILABLE, client.lookup(list).status);
        assertEquals(1, list.get(49).score);
        assertEquals(-1, list.get(50).score);
    }

    @Test
    public void refusalIsRetriedWithNewTokenAndExpiresWhenItPersists() {
        server.put("aa", "fso_r=5 ttls=60");
        // One refusal costs a second token request, after which the retried lookup succeeds.
        server.refuse(1);
        List<Detection> list = detections("aa");
        assertEquals(LookupStatus.OK, client.lookup(list).status);
        assertEquals(5, list.get(0).score);
        assertEquals(2, server.tokenRequests.get());

        server.refuse(Integer.MAX_VALUE);
        assertEquals(LookupStatus.EXPIRED, client.lookup(detections("aa")).status);
        // The first lookup used 2 requests, the refused one and its retry; under endless refusal
        // the second lookup makes 3 more before it reports EXPIRED.
        assertEquals(2 + 3, server.lookups.get());
    }

    @Test
    public void serverDownGivesTimeoutAfterAuthenticationAndAuthTimeoutBefore() {
        server.put("aa", "fso_r=5 ttls=60");
        // This first lookup leaves the client signed in, so the later failure is reported as a
        // lookup timeout.
        assertEquals(LookupStatus.OK, client.lookup(detections("aa")).status);
        server.stop();
        assertEquals(LookupStatus.ERROR_TIMEOUT, client.lookup(detections("bb")).status);
        // A new client has no token yet, so a down server fails its sign-in instead.
        LookupClient fresh = new LookupClient(new ServerLookupConfig(ctx));
        assertEquals(LookupStatus.AUTHENTICATION_TIMEOUT, fresh.lookup(detections("bb")).status);
    }
}
