/*
 * Base for scanner services that moves them into and out of foreground mode. When
 * ScanCore.noForeground is set the platform calls are skipped, but isForeground still records the
 * requested state, and leaving foreground always ends with the subclass's cleanup.
 */
package com.telteno.ufo;

import android.app.Notification;
import android.app.Service;

import app.core.ScanCore;

public abstract class UltraLightServiceBase extends Service {
    boolean isForeground;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    public final void enterForeground(int id, Notification notification) {
        if (!ScanCore.noForeground) {
            super.startForeground(id, notification);
        }
        // Set even when the platform call was skipped, so the flag tracks what was asked for, not
        // the platform's actual state.
        isForeground = true;
    }
    
    public final void leaveForeground() {
        if (!ScanCore.noForeground) {
            // Passing true also removes the notification given to startForeground.
            super.stopForeground(true);
        }
        isForeground = false;
        // cleanup runs after the flag is cleared, so subclasses see isForeground as false while it
        // runs.
        cleanup();
    }
    
    protected abstract void cleanup();
}
