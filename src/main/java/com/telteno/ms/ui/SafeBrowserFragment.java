package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.FeatureType;

/**
 * The safe browser page. It asks for attention while the licence allows browsing protection but
 * the user has it switched off.
 */
public final class SafeBrowserFragment extends BaseFeatureView {

    public static boolean needsAttention(Context context) {
        return FeatureType.Availability.getInstance().isAvailable(context, FeatureType.BROWSING_PROTECTION)
                && !ApplicationSettings.getInstance().isEnabled(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
    }

    @Override
    protected String getStatus() {
        return needsAttention(getActivity()) ? getString(R.string.safe_browser_off) : super.getStatus();
    }
}
