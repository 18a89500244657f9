/*
 * Keeps a lazily created singleton that reads and writes two booleans in a private preferences
 * file named parental_control_settings. The values are keyed by each Key's name and default to
 * false. Writes go through set, which compares with the stored value first and notifies listeners
 * only on a real change.
 */
package com.telteno.parentalcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SettingsChangeListener;

/**
 * Parental control settings, kept in SharedPreferences. A change is reported to the listeners
 * with its Key.
 */
public final class ParentalControlSettings {

    public enum Key {
        PARENTAL_CONTROL_ENABLED,
        // Set once the device has been activated for a child profile
        PARENTAL_CONTROL_ACTIVATED
    }

    private static ParentalControlSettings instance;

    /**
     * A copy-on-write list, so a listener can add or remove itself during a notification without
     * disturbing the loop.
     */
    private final List<SettingsChangeListener> listeners = new CopyOnWriteArrayList<SettingsChangeListener>();

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ParentalControlSettings getInstance() {
        if (instance == null) {
            instance = new ParentalControlSettings();
        }
        return instance;
    }

    private ParentalControlSettings() {
    }

    /**
     * Looked up through the application context on each call, so these settings need no init step.
     */
    private static SharedPreferences prefs() {
        return MobileSecurityApplication.getContext().getSharedPreferences("parental_control_settings", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs().getBoolean(Key.PARENTAL_CONTROL_ENABLED.name(), false);
    }

    public boolean isActivated() {
        return prefs().getBoolean(Key.PARENTAL_CONTROL_ACTIVATED.name(), false);
    }

    public void setEnabled(boolean enabled) {
        set(Key.PARENTAL_CONTROL_ENABLED, enabled);
    }

    public void setActivated(boolean activated) {
        set(Key.PARENTAL_CONTROL_ACTIVATED, activated);
    }

    private void set(Key key, boolean value) {
        // Setting the current value does nothing: no write and no callback. For example,
        // activating an already activated device notifies no one.
        if (prefs().getBoolean(key.name(), false) != value) {
            // apply writes to disk in the background, but reads in this process see the new value
            // at once, including reads made by the listeners called next.
            prefs().edit().putBoolean(key.name(), value).apply();
            for (SettingsChangeListener l : listeners) {
                l.onSettingChanged(key);
            }
        }
    }

    public boolean addListener(SettingsChangeListener listener) {
        // Refuses null and duplicates and returns false for them; returns true only when the
        // listener was added.
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean removeListener(SettingsChangeListener listener) {
        return listeners.remove(listener);
    }
}
