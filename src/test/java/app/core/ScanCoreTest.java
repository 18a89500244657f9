/*
 * Runs ScanCore over files it writes into Robolectric's external storage, against a stub
 * ReputationServer whose entries are keyed by SHA-1 hex. A verdict comes from the entry for a
 * file's own hash or, for a registered package, from the entry for its signing certificate. The
 * stub's lookup count shows when an answer came from the cache instead. Other tests cover scan
 * tasks with their totals and cancelling, the mount table parser, a stop request during lookups
 * and a total beyond the int range.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import app.core.ScanCore.Result;
import app.core.ScanCore.VerdictCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ReputationServer;

@RunWith(RobolectricTestRunner.class)
public class ScanCoreTest {
    private Context ctx;
    private ReputationServer server;
    private ScanCore core;
    private File dir;

    /**
     * Each test gets a new stub and a ScanCore built on its URL; the storage directory may not
     * exist yet, hence mkdirs.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new ReputationServer();
        SettingsReader.getInstance(ctx).setString(SettingsReader.SERVER_KEY, server.url());
        core = ScanCore.create(ctx, new ServerLookupConfig(ctx));
        dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A zip with a manifest entry; content makes its hash. */
    private File apk(String name, String content) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Scans one path through a NextTarget; the second argument is null here.
     */
    private Result scan(File f) {
        NextTarget t = new NextTarget();
        t.path = f.getPath();
        return core.scan(t, null);
    }

    @Test
    public void apkScoredByOwnHashThenAnsweredFromCache() throws Exception {
        File bad = apk("bad.apk", "bad");
        String hash = Hashes.sha1Hex(bad);
        server.put(hash, "fso_r=95 ttls=3600");
        Result r = scan(bad);
        assertEquals(VerdictCode.INFECTED, r.verdict);
        // The detail puts the first 10 characters of the hash between a fixed prefix and !Online.
        assertEquals("Trojan:Android/Generic." + hash.substring(0, 10) + "!Online", r.infection.detail);
        assertEquals(1, r.infection.severity);
        assertEquals(ScanRecord.Origin.ORSP_DETECTION, r.record.origin);

        // The entry carried ttls, so the second scan is answered from the cache and the stub's
        // lookup count does not change.
        int lookups = server.lookups.get();
        r = scan(bad);
        assertEquals(VerdictCode.INFECTED, r.verdict);
        assertEquals(ScanRecord.Origin.CACHE_DETECTION, r.record.origin);
        assertEquals(lookups, server.lookups.get());

        File good = apk("good.apk", "good");
        // fso_r=5 for the second file's hash gives CLEAN and no infection.
        server.put(Hashes.sha1Hex(good), "fso_r=5 ttls=3600");
        r = scan(good);
        assertEquals(VerdictCode.CLEAN, r.verdict);
        assertNull(r.infection);
    }

    @Test
    public void missingFileOrDirectoryGivesNoTarget() {
        // Neither a missing file nor a directory yields a target type.
        assertNull(scan(new File(dir, "gone.apk")).type);
        assertNull(scan(dir).type);
    }

    @Test
    public void fullScanVisitsEachStorageFileAndReportsTotals() throws Exception {
        File sub = new File(dir, "Download");
        sub.mkdirs();
        // The standard EICAR test text, placed in a subdirectory, shows that the full scan
        // descends into folders and recognises the text with no server entry.
        Files.write(new File(sub, "eicar.com").toPath(),
                "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*\r\n".getBytes(StandardCharsets.US_ASCII));
        server.put(Hashes.sha1Hex(apk("app.apk", "app")), "fso_r=5 ttls=3600");
        Files.write(new File(dir, "notes.txt").toPath(), "plain".getBytes(StandardCharsets.US_ASCII));

        FullScan task = new FullScan(7, true, null);
        List<Result> storage = new ArrayList<>();
        // Results for installed packages are skipped, leaving the three files written to storage.
        for (Result r : core.run(task, null)) {
            if (!r.installed) storage.add(r);
        }
        assertEquals(3, storage.size());
        for (Result r : storage) {
            String name = new File(r.path).getName();
            if (name.equals("eicar.com")) {
                assertEquals(ScanTarget.TargetType.EICAR, r.type);
                assertEquals(VerdictCode.INFECTED, r.verdict);
            } else if (name.equals("app.apk")) {
                assertEquals(VerdictCode.CLEAN, r.verdict);
            } else {
                // notes.txt is not a scannable target, so its type stays null.
                assertNull(r.type);
            }
        }
        // At the end every counted unit has been processed, progress is 100 and the task is
        // COMPLETED.
        assertEquals(task.total, task.processed);
        assertEquals(100, task.progress);
        assertEquals(Task.TaskState.COMPLETED, task.state);
    }

    @Test
    public void cancelStopsRunningStorageScan() throws Exception {
        for (int i = 0; i < 4; i++) {
            Files.write(new File(dir, "f" + i).toPath(), new byte[] {(byte) i});
        }
        StorageScan task = new StorageScan(4, true, null);
        // The result callback cancels on the first result, so only one of the four files is
        // scanned.
        List<Result> results = core.run(task, (t, r) -> core.cancel(t));
        assertEquals(1, results.size());
        assertEquals(Task.TaskState.CANCELLED, task.state);
    }

    @Test
    public void mountTableCountsOnlyStorageVolumes() throws Exception {
        File mounts = new File(dir, "mounts");
        // Of these five mount lines, only the vfat mount at /mnt/ext and the fuse mount at
        // /storage/emulated are returned, in file order; the ext4 root, the tmpfs mount and the
        // ext4 volume under /storage are left out.
        Files.write(mounts.toPath(), ("/dev/vda / ext4 rw 0 0\ntmpfs /mnt/x tmpfs rw 0 0\n"
                + "/dev/block/vold/179:1 /mnt/ext vfat rw 0 0\n/dev/fuse /storage/emulated fuse rw 0 0\n"
                + "/dev/sda1 /storage/AB12 ext4 rw 0 0\n").getBytes(StandardCharsets.US_ASCII));
        List<String> paths = new ArrayList<>();
        for (StorageVolume v : StorageVolume.fromMountsFile(mounts.getPath())) paths.add(v.path.getPath());
        assertEquals(java.util.Arrays.asList("/mnt/ext", "/storage/emulated"), paths);
    }

    /** A signature entry scored 2 passes only when no permission matches its patterns. */
    @Test
    public void signatureScoreTwoHonoursPermissionPatterns() throws Exception {
        byte[] cert = {1, 2, 3};
        server.put(Hashes.sha1Hex(cert), "fso_r=2 ttls=3600 not_perm=[\"send_.*\"]");
        // signed gives each apk fso_r=102 for its own hash, so the certificate entry decides:
        // CAMERA matches no pattern and passes, while SEND_SMS matches send_.* in spite of the
        // case difference and leaves the verdict UNKNOWN.
        assertEquals(VerdictCode.CLEAN, signed("camera.apk", cert, "android.permission.CAMERA"));
        assertEquals(VerdictCode.UNKNOWN, signed("sms.apk", cert, "android.permission.SEND_SMS"));

        // Under a Turkish default locale, "INTERNET" still matches the pattern "internet".
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            byte[] other = {4, 5, 6};
            server.put(Hashes.sha1Hex(other), "fso_r=2 ttls=3600 not_perm=[\"internet\"]");
            assertEquals(VerdictCode.UNKNOWN, signed("net.apk", other, "android.permission.INTERNET"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Keys the server does not know stay unresolved, so lookups go on until a stop is requested. */
    @Test
    public void stopRequestEndsLookupsWithoutFinalVerdict() throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Sixty manifest entries, each with a distinct 20-byte SHA1-Digest whose first byte is i,
        // give more keys than one lookup carries, so the scan needs several lookups.
        for (int i = 0; i < 60; i++) {
            Attributes digest = new Attributes();
            digest.putValue("SHA1-Digest", Base64.getEncoder().encodeToString(Arrays.copyOf(new byte[] {(byte) i}, 20)));
            mf.getEntries().put("lib/" + i + ".so", digest);
        }
        File f = new File(dir, "many.apk");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f), mf)) {
            jar.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // Registered with a certificate the stub has no entry for, so that key stays unresolved as
        // well.
        register(f, new byte[] {7}, "android.permission.CAMERA");
        final ScanController controller = new ScanController(new LookupClient(new ServerLookupConfig(ctx)));
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicInteger atStop = new AtomicInteger();
        // The watcher waits for two lookups before asking the scan to stop, then records the count
        // at that moment.
        new Thread(() -> {
            while (server.lookups.get() < 2) Thread.yield();
            controller.setStopRequested(true);
            atStop.set(server.lookups.get());
            // Lookups that go on past the stop are then ended by cancelling the one in flight.
            while (!done.get() && server.lookups.get() < atStop.get() + 4) Thread.yield();
            while (!done.get()) controller.lookupClient.cancelled = true;
        }).start();
        VerdictCode verdict = controller.scan(ScanEngine.createTarget(f, true, null), null, null, new ScanRecord());
        done.set(true);
        assertEquals(VerdictCode.CANCELLED, verdict);
        // At most one lookup may follow the stop request: the one already in flight.
        assertTrue(server.lookups.get() <= atStop.get() + 1);
    }

    @Test
    public void storageTotalCountsPastTwoGigabytes() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, more than Integer.MAX_VALUE (2,147,483,647), so an
            // int total would overflow.
            big.setLength(3L << 30);
        }
        StorageScan task = new StorageScan(4, true, null);
        assertTrue(task.prepare());
        assertTrue(task.total >= 3L << 30);
    }

    private VerdictCode signed(String name, byte[] cert, String permission) throws Exception {
        File f = apk(name, name);
        // The file's content is its own name, so each signed apk has a different hash; fso_r=102
        // on it leaves the verdict to the certificate entry.
        server.put(Hashes.sha1Hex(f), "fso_r=102 ttls=3600");
        register(f, cert, permission);
        return scan(f).verdict;
    }

    private void register(File f, byte[] cert, String permission) {
        String name = f.getName();
        PackageInfo info = new PackageInfo();
        // The package name is x. plus the file name; the shadow returns this PackageInfo for the
        // archive path, which gives the scan its certificate and one requested permission.
        info.packageName = "x." + name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[] {new Signature(cert)};
        info.requestedPermissions = new String[] {permission};
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(f.getPath(), info);
    }
}
