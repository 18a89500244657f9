/*
 * Exercises UltralightService end to end. Receivers named in the manifest turn package and media
 * broadcasts into service starts carrying extra_data_starttype. The service then scans on its
 * worker executor against a local ReputationServer, stores verdicts in the static results map
 * keyed by package name or file path, and sets INFECTION_STATUS. setUp points SettingsReader at
 * the server, creates ScanCore and clears results, because that map is static and outlives each
 * test. run shuts the worker down and waits for it, so the assertions see finished scans.
 */
package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.core.ColorCompat;
import app.core.Hashes;
import app.core.ScanCore;
import app.core.ScanCore.VerdictCode;
import app.core.ScanNotifier;
import app.core.ServerLookupConfig;
import app.core.SettingsReader;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.ReputationServer;

@RunWith(RobolectricTestRunner.class)
public class UltralightServiceTest {
    private static final String PKG = "com.example.added";
    private Application app;
    private ReputationServer server;
    private File mount;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReputationServer();
        // The server URL is stored before ScanCore.create so it is already in place when the core
        // is created.
        SettingsReader.getInstance(app).setString(SettingsReader.SERVER_KEY, server.url());
        ScanCore.create(app, new ServerLookupConfig(app));
        UltralightService.results.clear();
        // A directory under the cache dir serves as the mounted storage root passed in media
        // broadcast URIs.
        mount = new File(app.getCacheDir(), "sdcard1");
        mount.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Delivers the broadcast to the receivers the manifest names; returns the service start made. */
    private Intent broadcast(String action, Uri data) throws Exception {
        // Calls onReceive on a new instance of each receiver the package manager resolves for the
        // intent, then returns the next started service intent, or null if no receiver started
        // one.
        Intent intent = new Intent(action, data);
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        return shadowOf(app).getNextStartedService();
    }

    private void licence() {
        // Stores a Subscribed state expiring a year ahead (365 * 86400000 ms).
        FsmsUpdateInformation.getInstance(app).store(ServiceState.Subscribed, new Date(System.currentTimeMillis() + 365L * 86400000), 14, 3);
    }

    private static boolean infectionStatus() {
        return ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
    }

    private void installInfectedPackage() throws Exception {
        File apk = new File(mount, "added.apk");
        // A zip holding one one-byte AndroidManifest.xml entry gives a file whose SHA-1 the server
        // can be primed with.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(1);
        }
        // The server keys its answer by the SHA-1 hex of the apk's bytes, so the file must be
        // complete before hashing.
        server.put(Hashes.sha1Hex(apk), "fso_r=95 ttls=3600");
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.publicSourceDir = apk.getPath();
        // The installed package's publicSourceDir points at the file, which is where the hash
        // lookup applies.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File eicar() throws Exception {
        File f = new File(mount, "eicar.com");
        // Writes the standard EICAR antivirus test string as ASCII; the tests expect this file to
        // get an INFECTED verdict.
        Files.write(f.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Runs one start of the service until its scans are done. */
    private UltralightService run(Intent start) throws Exception {
        UltralightService s = Robolectric.buildService(UltralightService.class, start).create().startCommand(0, 1).get();
        // shutdown stops new tasks, and awaitTermination waits up to 30 seconds for queued scans;
        // if they are not done by then, the test fails.
        s.worker.shutdown();
        assertTrue(s.worker.awaitTermination(30, TimeUnit.SECONDS));
        return s;
    }

    @Test
    public void addedPackageIsScannedWhenEnabledInForegroundAndForgottenWhenRemoved() throws Exception {
        licence();
        installInfectedPackage();
        // With ULSETT_a1 set to "0", the package-added broadcast starts no service; setting it to
        // "1" makes the same broadcast start one.
        SettingsReader.getInstance(app).setString("ULSETT_a1", "0");
        assertNull(broadcast(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        SettingsReader.getInstance(app).setString("ULSETT_a1", "1");

        Intent start = broadcast(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG));
        // A package-added start carries start type 2, while a media mount carries 3.
        assertEquals(2, start.getIntExtra("extra_data_starttype", 0));
        UltralightService s = run(start);
        assertEquals(VerdictCode.INFECTED, UltralightService.results.get(PKG).verdict);
        // Exactly one reputation lookup was made for the one package.
        assertEquals(1, server.lookups.get());
        assertTrue(infectionStatus());
        assertEquals(342424, shadowOf(s).getLastForegroundNotificationId());
        // Builds a notifier as the service would, to check that tapping the scan notification
        // opens MainActivity with intent_scanning_ongoing set.
        ScanNotifier notifier = new ScanNotifier(app, s);
        Intent tap = shadowOf(notifier.buildNotification("", notifier.builder).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("intent_scanning_ongoing", false));
        // Once the scan ends, foreground mode is stopped and notification 342424 is gone.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(342424));

        // A full removal drops the package's entry from results.
        run(broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + PKG)));
        assertFalse(UltralightService.results.containsKey(PKG));
    }

    @Test
    public void mountedStorageIsScannedWithoutNotificationWhenSilenced() throws Exception {
        licence();
        File eicar = eicar();
        // With ULSETT_z33 set to "1", the storage scan runs without any foreground notification
        // and the service stops itself.
        SettingsReader.getInstance(app).setString("ULSETT_z33", "1");
        Intent start = broadcast(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount));
        assertEquals(3, start.getIntExtra("extra_data_starttype", 0));
        UltralightService s = run(start);
        // Storage scan results are keyed by the file's path.
        assertEquals(VerdictCode.INFECTED, UltralightService.results.get(eicar.getPath()).verdict);
        assertTrue(infectionStatus());
        assertNull(shadowOf(s).getLastForegroundNotification());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** A fresh install has no licence: events start the service, which scans nothing and stops. */
    @Test
    public void eventsScanNothingWithoutALicence() throws Exception {
        eicar();
        installInfectedPackage();
        // Without a licence, the mount start stops the service, and the package start also leaves
        // no result, no lookup and no infection status.
        UltralightService s = run(broadcast(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));
        assertTrue(shadowOf(s).isStoppedBySelf());
        run(broadcast(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(UltralightService.results.isEmpty());
        assertEquals(0, server.lookups.get());
        assertFalse(infectionStatus());
    }

    /** An unmount stops the scan of that storage, here before it had its turn. */
    @Test
    public void unmountStopsStorageScan() throws Exception {
        eicar();
        Intent mounted = broadcast(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount));
        Intent unmounted = broadcast(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mount));
        // Built without an intent so a blocking task can be queued on the worker before any start
        // is handled.
        ServiceController<UltralightService> c = Robolectric.buildService(UltralightService.class).create();
        CountDownLatch hold = new CountDownLatch(1);
        // This task holds the single worker until released, so the mount scan queued behind it
        // cannot begin before the unmount start has been handled.
        c.get().worker.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        // Start ids 1 and 2 deliver the mount and then the unmount.
        c.withIntent(mounted).startCommand(0, 1).withIntent(unmounted).startCommand(0, 2);
        // Releasing the blocker lets the worker continue; results stay empty, so the unmount
        // cancelled the pending storage scan.
        hold.countDown();
        c.get().worker.shutdown();
        assertTrue(c.get().worker.awaitTermination(30, TimeUnit.SECONDS));
        assertTrue(UltralightService.results.isEmpty());
    }

    @Test
    public void colorCompatReadsXmlAndPlainColours() {
        // primary_text_light resolves to a stateful list from XML, while the app colour is a plain
        // colour whose default must equal the given ARGB value.
        assertTrue(ColorCompat.getColorStateList(app, android.R.color.primary_text_light).isStateful());
        assertEquals(0xFF2E7D32, ColorCompat.getColorStateList(app, R.color.ultralight_notification_icon_color).getDefaultColor());
    }
}
