/*
 * Checks, under Robolectric, how ScanEngine.scan turns a detection's score and label into a
 * verdict and threat details, and how ResultStore.clear prunes cached entries by time.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.Detections.Detection;
import app.core.ScanCore.VerdictCode;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {
    private static final VerdictCode U = VerdictCode.UNKNOWN, C = VerdictCode.CLEAN,
            P = VerdictCode.INFECTED_PUA, I = VerdictCode.INFECTED;

    @Test
    public void scoreBandsDecideVerdict() {
        ScanTarget target = new OnlineFileTarget(new File("x"), "h", false, false);
        // Each score sits on a band edge and pairs with want by index: below 0 is unknown, 0–9
        // clean, 10–89 PUA, 90–100 infected, 101 clean and 102 unknown.
        int[] scores = {-1, 0, 9, 10, 89, 90, 100, 101, 102};
        VerdictCode[] want = {U, C, C, P, P, I, I, C, U};
        for (int i = 0; i < scores.length; i++) {
            Detection d = new Detection("0123456789abcdef");
            d.score = scores[i];
            d.label = "Android/Fake.[Sha1]";
            Infection threat = new Infection();
            assertEquals("score " + scores[i], want[i], ScanEngine.scan(target, Collections.singletonList(d), threat).verdictCode);
            if (want[i] == I || want[i] == P) {
                // The [Sha1] placeholder in the label becomes the first ten characters of the
                // detection hash, 0123456789, and severity is 1 for infected and 2 for PUA.
                assertEquals("Android/Fake.0123456789", threat.detail);
                assertEquals(want[i] == I ? 1 : 2, threat.severity);
            }
        }
    }

    @Test
    public void storeClearDropsOnlyExpiredEntries() {
        ResultStore store = ResultStore.open(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        store.add(new CacheEntry("old", now - 1000, 95, null, 1, null));
        store.add(new CacheEntry("new", now + 60000, 5, "n", 1, "[]"));
        // The second constructor argument is the time compared with now: old lies one second
        // behind it and new one minute ahead.
        store.clear();
        assertNull(store.get("old"));
        assertEquals(5, store.get("new").score);
    }
}
