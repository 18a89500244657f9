package app.core;

/**
 * Keys of the anti-theft settings (SettingsComponent.getAntiTheftSettings()).
 */
public final class AntiTheftSettingsKey {

    public enum Setting {
        ENABLE_REMOTE_ANTITHEFT
    }
}
