package app.core;

/**
 * Receives the key of a setting whose value has changed.
 */
public interface SettingsChangeListener {
    void onSettingChanged(Object key);
}
