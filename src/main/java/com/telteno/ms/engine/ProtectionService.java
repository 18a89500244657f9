package com.telteno.ms.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.updater.UpdaterService;

/**
 * Started service through which parts of the app ask for the update information to be fetched
 * again now, ahead of the scheduled update (for example while the subscription expires soon).
 */
public class ProtectionService extends Service {

    public static final String ACTION_REQUEST_UPDATE = "com.telteno.ms.engine.ProtectionService.REQUEST_UPDATE";

    public static void requestUpdate(Context context) {
        context.startService(new Intent(context, ProtectionService.class).setAction(ACTION_REQUEST_UPDATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REQUEST_UPDATE.equals(intent.getAction())) {
            startService(new Intent(this, UpdaterService.class).putExtra(UpdaterService.EXTRA_SERVICE_TYPE, UpdaterService.TYPE_UPDATE));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
