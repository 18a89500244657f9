package com.telteno.ms.ui;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Shows the last manual scan's figures: items scanned and infections found.
 */
public final class StatisticsActivity extends MessageActivity {

    @Override
    protected int getMessage() {
        return R.string.statistics_message;
    }

    @Override
    protected CharSequence getMessageText() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        return getString(getMessage(), settings.getInt(ApplicationSettings.Key.LAST_SCAN_ITEMS),
                settings.getInt(ApplicationSettings.Key.LAST_SCAN_INFECTIONS));
    }

    @Override
    protected void onAccept() {
        // The figures ask nothing of the user: the button only closes the screen.
    }
}
