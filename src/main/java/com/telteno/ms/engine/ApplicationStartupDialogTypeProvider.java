package com.telteno.ms.engine;

import android.app.Activity;
import android.content.Context;

import com.telteno.ms.settings.ServiceState;

import app.core.SubscriptionManager;

/**
 * Chooses what the main screen shows after start: a pending push message first, then the
 * statistics when the screen's intent asks for them (intent_show_stats), then the subscribe page
 * once the licence expired, else home.
 */
public final class ApplicationStartupDialogTypeProvider {
    private static boolean pushDialogPending;

    public static synchronized void setPushDialogPending(boolean pending) {
        pushDialogPending = pending;
    }

    public static synchronized ApplicationStartupDialogType getStartupDialogType(Context context) {
        if (pushDialogPending) {
            return ApplicationStartupDialogType.PushNotificationDialog;
        }
        if (context instanceof Activity && ((Activity) context).getIntent().getBooleanExtra("intent_show_stats", false)) {
            return ApplicationStartupDialogType.Statistics;
        }
        if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Expired) {
            return ApplicationStartupDialogType.Subscribe;
        }
        return ApplicationStartupDialogType.Home;
    }
}
