/*
 * Network work lives in update, which runs on its own thread because Android rejects network calls
 * on the main thread; onStartCommand only filters intents and owns that thread. Inside update the
 * state, expiry and promotion are all parsed before ClockSync or FsmsUpdateInformation is touched,
 * so an answer that fails there changes nothing. A promotion in the answer is both stored and
 * passed to PromotionService for scheduling.
 */
package com.telteno.updater;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.promotionmessage.PromotionService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.core.ClockSync;
import app.core.PromotionInfo;
import app.core.UpdateScheduler;

/**
 * Started by the UpdateScheduler alarm: asks the licence server for the update information on a
 * worker thread, stores what an accepted answer gives, schedules the next update and stops. A
 * refused or failed request stores nothing, so the stored state stays as it was.
 */
public class UpdaterService extends Service {

    /**
     * Intent extra that must hold TYPE_UPDATE; an intent without it reads as 0 and is dropped.
     */
    public static final String EXTRA_SERVICE_TYPE = "com.telteno.updater.UpdaterService.SERVICE_TYPE";
    public static final int TYPE_UPDATE = 1;

    /**
     * Applied separately to connecting and to reading, so a stalled server can hold the worker
     * thread about 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or any other type ends this start at once, with no request and no
        // rescheduling.
        if (intent == null || intent.getIntExtra(EXTRA_SERVICE_TYPE, 0) != TYPE_UPDATE) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    update();
                } catch (IOException | RuntimeException e) {
                    // a malformed answer counts as a failure too
                    Log.w("UpdaterService", "update failed: " + e);
                } finally {
                    // In finally so the next update is planned even after a refusal or an
                    // exception; stopSelf(startId) stops the service only if no later start has
                    // arrived in the meantime.
                    UpdateScheduler.getInstance().scheduleDefault();
                    stopSelf(startId);
                }
            }
        }, "UpdaterService").start();
        // Not sticky, so the system does not restart the service if the process dies; the next run
        // comes from the scheduled update instead.
        return START_NOT_STICKY;
    }

    /**
     * Sends the stored state to the licence server and stores the update information of an
     * accepted (200) answer.
     */
    private void update() throws IOException {
        FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(this);
        // The request reports the package name, the current ServiceState name and the expiration
        // as epoch milliseconds.
        JsonObject request = new JsonObject();
        request.addProperty("package", getPackageName());
        request.addProperty("state", information.getServiceState().name());
        request.addProperty("expires", information.getExpirationDate().getTime());

        // The endpoint is read from ApplicationSettings on every run, so a changed
        // UPDATE_SERVER_URL takes effect the next time.
        URL url = new URL(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.UPDATE_SERVER_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", PromotionInfo.buildUserAgent(this, "UPDATER/na"));
            // Closing the output stream completes the body before getResponseCode sends the
            // request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 returns here with nothing stored; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i("UpdaterService", "licence server refused: " + connection.getResponseCode());
                return;
            }
            JsonObject answer;
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                answer = JsonParser.parseReader(in).getAsJsonObject();
            }
            // valueOf throws on an unknown state name, and a missing field makes get return null
            // and getAsString throw; both are RuntimeExceptions caught on the worker thread before
            // anything is stored.
            ServiceState state = ServiceState.valueOf(answer.get("state").getAsString());
            Date expires = new Date(answer.get("expires").getAsLong());
            PromotionInfo promotion = null;
            if (answer.has("promotion")) {
                JsonObject p = answer.getAsJsonObject("promotion");
                // The time text is split on the colon into two integers, so "20:30" gives 20 and
                // 30; text without a colon fails on time[1] and drops the whole answer.
                String[] time = p.get("time").getAsString().split(":");
                promotion = new PromotionInfo(Uri.parse(p.get("url").getAsString()), p.get("title").getAsString(),
                        Integer.parseInt(time[0]), Integer.parseInt(time[1]), new Date(p.get("endDate").getAsLong()),
                        new Date(p.get("stopDate").getAsLong()), p.get("fallbackDays").getAsInt());
            }
            // getDate returns 0 when the answer has no Date header, and the clock is then left
            // unsynced.
            if (connection.getDate() != 0) {
                ClockSync.getInstance().sync(connection.getDate());
            }
            // The two day counts are read as the arguments are evaluated, so a missing one throws
            // after the clock sync but before store runs.
            information.store(state, expires, answer.get("expiresSoonDays").getAsInt(), answer.get("expiresVerySoonDays").getAsInt());
            information.setPromotionInfo(promotion);
            // Only an answer with a promotion schedules PromotionService; without one,
            // setPromotionInfo is called with null.
            if (promotion != null) {
                PromotionService.scheduleService(this);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The service is only started, never bound; null tells the system that binding is not offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
