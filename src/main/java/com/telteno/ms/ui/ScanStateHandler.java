/*
 * Requests arrive as messages on a main-looper Handler, so handleMessage and finishScan run on the
 * UI thread. The scan itself runs on one worker thread and hands its counts back by posting to
 * that same handler. A request made while a scan runs is dropped, not queued. A MainActivity
 * reported through setActivityVisible may be sent to the virus page when the scan ends.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.CompositeScanTask;
import app.core.FeatureType;
import app.core.ScanCore;
import app.core.ServerLookupConfig;

/**
 * Runs the manual scan (installed packages, then storage) on a worker thread. Message 501 starts
 * it; while the licence does not allow virus scanning the request waits until startPendingScan.
 * The scan's state is kept in SCAN_STARTED, its outcome in INFECTION_STATUS and its figures in
 * LAST_SCAN_ITEMS and LAST_SCAN_INFECTIONS.
 */
public final class ScanStateHandler implements Handler.Callback {
    /**
     * Only this code is handled; any other code makes handleMessage return false.
     */
    static final int MSG_START_SCAN = 501;

    /**
     * Bound to the main looper with this object as its callback; callers send MSG_START_SCAN here
     * to ask for a scan.
     */
    public final Handler scanHandler = new Handler(Looper.getMainLooper(), this);
    private final Context context;
    /**
     * A single worker thread, so two scans started here never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread; volatile so that isScanRunning, called from another thread, sees
     * the latest value.
     */
    private volatile boolean running;
    private boolean pending;
    /**
     * The activity last reported visible; finishScan navigates only when it is a MainActivity.
     */
    private Activity visibleActivity;

    public ScanStateHandler(Context context) {
        // The application context, so this long-lived handler keeps no screen alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != MSG_START_SCAN) {
            return false;
        }
        // Without the licence the request is only remembered; startPendingScan sends it again, and
        // the licence is checked anew at that point.
        if (!FeatureType.Availability.getInstance().isAvailable(context, FeatureType.ANTI_VIRUS)) {
            pending = true;
        } else if (!running) {
            startScan();
        }
        return true;
    }

    private void startScan() {
        // Set before the work is queued, so a request arriving in the meantime is ignored.
        running = true;
        ApplicationSettings.getInstance().setBoolean(ApplicationSettings.Key.SCAN_STARTED, true);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Reuses the shared scanner and creates it only if none exists yet.
                ScanCore core = ScanCore.getInstance() != null ? ScanCore.getInstance()
                        : ScanCore.create(context, new ServerLookupConfig(context));
                int infections = 0;
                // Each result with an infection is counted. For example, 120 results of which 3
                // are infected lead to finishScan(120, 3).
                final List<ScanCore.Result> results = core.run(new CompositeScanTask(System.currentTimeMillis(), true, null), null);
                for (ScanCore.Result result : results) {
                    if (result.infection != null) {
                        infections++;
                    }
                }
                final int found = infections;
                // Posted back so the settings writes and the navigation happen on the main thread.
                scanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishScan(results.size(), found);
                    }
                });
            }
        });
    }

    /**
     * Stores the outcome; a visible main screen shows the virus page anew when something was found
     * or when it is on show.
     */
    private void finishScan(int scanned, int infections) {
        // Cleared first, so a request that comes after this point starts a new scan.
        running = false;
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.setInt(ApplicationSettings.Key.LAST_SCAN_ITEMS, scanned);
        settings.setInt(ApplicationSettings.Key.LAST_SCAN_INFECTIONS, infections);
        settings.setBoolean(ApplicationSettings.Key.INFECTION_STATUS, infections > 0);
        settings.setBoolean(ApplicationSettings.Key.SCAN_STARTED, false);
        if (visibleActivity instanceof MainActivity) {
            PageNavigator navigator = ((MainActivity) visibleActivity).pageNavigator;
            // With no infections and the home page on show, nothing changes; with any infection
            // the virus page opens.
            if (infections > 0 || navigator.currentPage == PageType.ANTI_VIRUS) {
                navigator.navigateTo(PageType.ANTI_VIRUS);
            }
        }
    }

    public boolean isScanRunning() {
        return running;
    }

    public boolean hasPendingScan() {
        return pending;
    }

    public void startPendingScan() {
        // Cleared before sending; handleMessage sets it again if the licence is still missing.
        pending = false;
        scanHandler.sendEmptyMessage(MSG_START_SCAN);
    }

    public void setActivityVisible(boolean visible, Activity activity) {
        if (visible) {
            visibleActivity = activity;
        } else if (visibleActivity == activity) {
            // Only the registered activity can clear itself, so a late hide from an older screen
            // does not remove a newer one.
            visibleActivity = null;
        }
    }

    /** The fragment class of the virus page. */
    public Class getScanFragmentClass() {
        return BaseFeatureView.class;
    }
}
