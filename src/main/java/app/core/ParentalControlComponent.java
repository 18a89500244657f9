package app.core;

import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Entry to the parental control part: its settings, created on first use.
 */
public final class ParentalControlComponent {
    private static ParentalControlSettings settings;

    public static synchronized void ensureInitialized() {
        if (settings == null) {
            settings = ParentalControlSettings.getInstance();
        }
    }

    public static synchronized ParentalControlSettings getSettings() {
        return settings;
    }
}
