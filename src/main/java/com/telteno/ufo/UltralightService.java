package com.telteno.ufo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.FeatureType;
import app.core.FileTree;
import app.core.NextTarget;
import app.core.ScanCore;
import app.core.ScanNotifier;
import app.core.ScanTask;
import app.core.ServerLookupConfig;

/**
 * The scanner service SystemEventListener starts. Scans run one after the other on a worker
 * thread, with ScanNotifier's foreground notification up while one runs. The service stops itself
 * once no scan is left. Scans run only while the licence allows virus protection, and a detection
 * sets INFECTION_STATUS, which the main screen marks.
 */
public class UltralightService extends UltraLightServiceBase {
    /** Latest result per package name (added packages) or file path (mounted storage). */
    static final Map<String, ScanCore.Result> results = new ConcurrentHashMap<>();

    /** Storage scans queued or running, by mount point. */
    final Map<String, ScanTask> mountScans = new ConcurrentHashMap<>();
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger jobs = new AtomicInteger();
    private volatile int lastStartId;
    private ScanCore core;
    private ScanNotifier notifier;

    @Override
    public void onCreate() {
        super.onCreate();
        core = ScanCore.getInstance() != null ? ScanCore.getInstance() : ScanCore.create(this, new ServerLookupConfig(this));
        notifier = new ScanNotifier(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String pkgName = intent.getStringExtra("extra_data_pkgname");
        final String mount = intent.getStringExtra("extra_data_mountpoint");
        switch (intent.getIntExtra("extra_data_starttype", 0)) {
            case 2:
                if (!isAntiVirusAvailable()) {
                    break;
                }
                // An update (extra_data_is_update) is scanned the same way; its result replaces the old one.
                submit(() -> {
                    NextTarget next = new NextTarget();
                    try {
                        next.path = getPackageManager().getPackageInfo(pkgName, 0).applicationInfo.publicSourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        return; // removed again before its turn
                    }
                    next.packageName = pkgName;
                    next.installed = true;
                    store(core.scan(next, null), pkgName);
                });
                break;
            case 3:
                if (!isAntiVirusAvailable()) {
                    break;
                }
                final MountScan task = new MountScan(startId, mount);
                mountScans.put(mount, task);
                submit(() -> {
                    for (ScanCore.Result r : core.run(task, null)) {
                        store(r, r.path);
                    }
                    mountScans.remove(mount, task);
                });
                break;
            case -4:
                final ScanTask scan = mountScans.remove(mount);
                if (scan != null) {
                    core.cancel(scan);
                }
                break;
            case -3:
                results.remove(pkgName);
                break;
            default:
                // Screen (-5/-6), power (-7/-8) and boot (-10) only start the service and with it
                // the scanner; there is nothing to scan.
                break;
        }
        cleanup();
        return START_NOT_STICKY;
    }

    /** The manual scan's licence check (ScanStateHandler). */
    private boolean isAntiVirusAvailable() {
        return FeatureType.Availability.getInstance().isAvailable(this, FeatureType.ANTI_VIRUS);
    }

    private static void store(ScanCore.Result result, String key) {
        results.put(key, result);
        if (result.infection != null) {
            ApplicationSettings.getInstance().setBoolean(ApplicationSettings.Key.INFECTION_STATUS, true);
        }
    }

    private void submit(final Runnable job) {
        jobs.incrementAndGet();
        worker.execute(() -> {
            notifier.startScanning();
            try {
                job.run();
            } finally {
                jobs.decrementAndGet();
                boolean shown = isForeground;
                notifier.stopScanning();
                // Leaving the foreground runs cleanup; without a notification it is run here.
                if (!shown) {
                    cleanup();
                }
            }
        });
    }

    /** Stops the service once no scan is left; stopSelf(id) keeps it for a start that came later. */
    @Override
    protected void cleanup() {
        if (jobs.get() == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        for (ScanTask task : mountScans.values()) {
            core.cancel(task);
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Scans the files under one mount point. */
    static final class MountScan extends ScanTask {
        private final FileTree.Walk walk = new FileTree.Walk();
        private final File root;

        MountScan(long id, String mount) {
            super(id, mount, false, true, null);
            root = new File(mount);
        }

        @Override
        public boolean prepare() {
            if (!walk.start(root)) {
                return false;
            }
            walk.walk();
            setTotal(walk.totalBytes);
            return true;
        }

        @Override
        public NextTarget nextTarget() {
            File file;
            do {
                file = walk.next(walk.current);
            } while (file != null && !FileTree.Walk.isUsable(file));
            if (file == null) {
                return null;
            }
            NextTarget next = new NextTarget();
            next.path = file.getAbsolutePath();
            return next;
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public void cancel() {
            state = TaskState.CANCELLED;
            walk.cancelled = true;
        }
    }
}
