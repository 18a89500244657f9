package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Tells whether features are switched on for the current licence and settings.
 */
public final class FeatureStatusProvider {
    private static final FeatureStatusProvider instance = new FeatureStatusProvider();

    public static FeatureStatusProvider getInstance() {
        return instance;
    }

    public boolean isFinderEnabled() {
        return FeatureType.FINDER.isEnabled(MobileSecurityApplication.getContext());
    }
}
