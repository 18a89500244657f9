package com.telteno.ms.engine;

import android.app.Application;
import android.content.Context;

import com.telteno.ms.settings.ApplicationSettings;

import app.core.UpdateScheduler;

/**
 * The application. Code that runs outside an activity reaches the application context here.
 */
public class MobileSecurityApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The first update is scheduled once; UpdaterService schedules the following ones.
        if (ApplicationSettings.getInstance().getLong(ApplicationSettings.Key.NEXT_UPDATE_TIME) == 0) {
            UpdateScheduler.getInstance().scheduleDefault();
        }
    }

    public static Context getContext() {
        return context;
    }
}
