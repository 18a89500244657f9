package com.telteno.ms.tracking;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.settings.ServiceState;

import app.core.SubscriptionManager;
import app.core.SubscriptionStatus;

/**
 * An activity whose screen is tracked each time it is resumed. It listens to subscription changes
 * while it lives and rebuilds its options menu on each.
 */
public abstract class TrackableActivity extends FragmentActivity implements SubscriptionManager.SubscriptionListener {

    public abstract String getTrackingName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SubscriptionManager.getInstance().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingHelper.getInstance().trackScreen(getTrackingName());
    }

    @Override
    public void onStatusChanged(ServiceState currentStatus, SubscriptionStatus si) {
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.getInstance().removeListener(this);
        super.onDestroy();
    }
}
