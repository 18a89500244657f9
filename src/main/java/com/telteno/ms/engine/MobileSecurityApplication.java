package com.telteno.ms.engine;

import android.app.Application;
import android.content.Context;

/**
 * The application. Code that runs outside an activity reaches the application context here.
 */
public class MobileSecurityApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
