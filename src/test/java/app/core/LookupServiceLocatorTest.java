/*
 * Checks the URLs that LookupServiceLocator.buildUrl builds on the stub server's base URL.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ReputationServer;

@RunWith(RobolectricTestRunner.class)
public class LookupServiceLocatorTest {

    @Test
    public void buildUrlAddsMetaForTheSampleLocaleAndTheA4Option() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ReputationServer server = new ReputationServer();
        try {
            SettingsReader settings = SettingsReader.getInstance(ctx);
            settings.setString(SettingsReader.SERVER_KEY, server.url());
            ServerLookupConfig config = new ServerLookupConfig(ctx);
            ScanCore.create(ctx, config);
            // For the sample locale the path gets /meta, and the locale text goes in as the l
            // parameter.
            assertEquals(server.url() + "/obus/meta?l=Android_Ultralight_Sample",
                    LookupServiceLocator.buildUrl(config, "Android_Ultralight_Sample").toString());
            settings.setString("ULSETT_a4", "1");
            // With ULSETT_a4 set to 1, an ordinary locale gets dbg=1 added.
            assertEquals(server.url() + "/obus?l=de&dbg=1", LookupServiceLocator.buildUrl(config, "de").toString());
            // Both builds together made a single token request.
            assertEquals(1, server.tokenRequests.get());
        } finally {
            server.stop();
        }
    }
}
