/*
 * A single shared instance holds the anti-theft switches. Each key maps to one boolean in a
 * private preferences file, and setEnabled tells every registered listener the key after queuing
 * the write.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the settings stores other than ApplicationSettings.
 */
public final class SettingsComponent {
    private static final SettingsComponent instance = new SettingsComponent();
    private final AntiTheftSettings antiTheftSettings = new AntiTheftSettings();

    public static SettingsComponent getInstance() {
        return instance;
    }

    public AntiTheftSettings getAntiTheftSettings() {
        return antiTheftSettings;
    }

    /** The anti-theft switches, stored in SharedPreferences; listeners hear of each change. */
    public static final class AntiTheftSettings {
        /**
         * Copy-on-write, so a listener may add or remove listeners during a notification without
         * disturbing the loop.
         */
        private final List<SettingsChangeListener> listeners = new CopyOnWriteArrayList<>();

        private static SharedPreferences prefs() {
            return MobileSecurityApplication.getContext().getSharedPreferences("anti_theft_settings", Context.MODE_PRIVATE);
        }

        public boolean isEnabled(AntiTheftSettingsKey.Setting key) {
            // Keyed by the enum constant's name; a switch that was never set reads as off.
            return prefs().getBoolean(key.name(), false);
        }

        public void setEnabled(AntiTheftSettingsKey.Setting key, boolean enabled) {
            // apply updates the in-memory value at once, so a listener calling isEnabled sees the
            // new value. Listeners hear every call, even one that keeps the old value.
            prefs().edit().putBoolean(key.name(), enabled).apply();
            for (SettingsChangeListener l : listeners) {
                l.onSettingChanged(key);
            }
        }

        public boolean addListener(SettingsChangeListener listener) {
            // Refuses duplicates and returns false for a listener that is already registered.
            return !listeners.contains(listener) && listeners.add(listener);
        }

        public boolean removeListener(SettingsChangeListener listener) {
            return listeners.remove(listener);
        }
    }
}
