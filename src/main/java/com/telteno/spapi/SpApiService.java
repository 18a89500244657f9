/*
 * Android service that hands sign-in data to an SpApiManager and exposes that manager as its
 * binder. Each start intent copies the URL, user and password extras onto the shared connector,
 * then posts message 1 to its handler; binding returns the same connector only for the
 * SpApiInterface action.
 */
package com.telteno.spapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.SpApiInterface;
import app.core.SpApiManager;

public class SpApiService extends Service {
    private SpApiManager connector;

    public SpApiService() {
    }

    @Override public void onCreate() {
        super.onCreate();

        // The connector is built here, before any start or bind call, so both onStartCommand and
        // onBind can use it without a null check.
        connector = new SpApiManager(this);
    }

    @Override public int onStartCommand( final Intent aIntent, int aFlags, int aStartId ) {
        // A sticky service can be restarted with a null intent; in that case the stored
        // credentials are left as they were and no message is posted.
        if ( null != aIntent ) {
            final String doormanUrl = aIntent.getStringExtra("INTENT_EXTRA_DOORMAN_URL");
            final String user       = aIntent.getStringExtra("INTENT_EXTRA_USER");
            final String password   = aIntent.getStringExtra("INTENT_EXTRA_PASSWD");

            connector.user        = user;
            connector.password    = password;
            connector.doormanUrl  = doormanUrl;

            connector.handler.sendEmptyMessage(1);
        }

        return START_STICKY;
    }

    @Override public IBinder onBind( final Intent intent ) {
        // Only a bind whose action is the SpApiInterface class name gets the connector; any other
        // action gets null, so the bind yields no binder.
        if ( SpApiInterface.class.getName().equals( intent.getAction() ) ) {
            return connector;
        }

        return null;
    }
}
