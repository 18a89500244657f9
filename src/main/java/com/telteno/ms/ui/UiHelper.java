package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;

import app.core.BackStackRecord;
import app.core.FragmentTransaction;
import app.core.SubscriptionStatus;

/**
 * Helpers the screens share: start redirects, opening settings and statistics, refreshing a page.
 */
public final class UiHelper {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * A launcher start of an activity that is not its task's root (the app is already open below)
     * finishes it, so the open screen comes back instead of a second one.
     */
    public static boolean handleStartupRedirect(Activity activity) {
        Intent intent = activity.getIntent();
        if (!activity.isTaskRoot() && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            activity.finish();
            return true;
        }
        return false;
    }

    /** A child profile that is not signed in to the safe service is sent to sign in first. */
    public static boolean handleSetupRedirect(Activity activity) {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        if (settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)
                && !settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            activity.startActivity(new Intent(activity, SafeLoginRequiredActivity.class));
            activity.finish();
            return true;
        }
        return false;
    }

    /** The sign-in may have been lost while the screen was away: checked again on resume. */
    public static boolean handleResumeRedirect(Activity activity) {
        return handleSetupRedirect(activity);
    }

    public static void initActivity(Activity activity) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getActionBar().setHomeButtonEnabled(true);
        }
    }

    /** Opens the statistics of the last manual scan. */
    public static void showStatistics() {
        Intent intent = new Intent(MobileSecurityApplication.getContext(), StatisticsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobileSecurityApplication.getContext().startActivity(intent);
    }

    /** Opens the system's settings of this app. */
    public static void openSettings(Activity activity, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", activity.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /** Builds the fragment's view again, in place. */
    public static void refreshFragment(Fragment fragment) {
        FragmentTransaction transaction = new BackStackRecord(fragment.getActivity().getSupportFragmentManager());
        transaction.remove(fragment);
        transaction.doAddOp(fragment.containerId, fragment, fragment.getTag(), BackStackRecord.OP_ADD);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Whether a paid subscription runs and stays valid for more than the given days after now
     * (null: the current time).
     */
    public static boolean checkSubscriptionState(SubscriptionStatus status, Date now, ServiceState state, int days) {
        if (state != ServiceState.Subscribed && state != ServiceState.Valid) {
            return false;
        }
        long from = now != null ? now.getTime() : System.currentTimeMillis();
        return status == null || status.date == null || status.date.getTime() - from > days * DAY_MS;
    }

    /** Whether in-app billing is part of this build. */
    public static boolean isIabEnabled(Resources resources) {
        return resources.getBoolean(R.bool.iab_enabled);
    }
}
