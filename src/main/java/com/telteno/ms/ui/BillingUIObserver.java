/*
 * Both purchase outcomes go through show. It restarts the calling activity's own class with a
 * boolean extra, intent_purchase_success or intent_purchase_error, that names the outcome.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;

/** Shows the outcome of a purchase: the activity is brought back with the outcome extra. */
public class BillingUIObserver {

    public void onPurchaseSuccess(final Activity activity, final String productId, final boolean newPurchase) {
        show(activity, "intent_purchase_success");
    }

    public void onPurchaseError(final Activity activity, final int responseCode) {
        show(activity, "intent_purchase_error");
    }

    private static void show(final Activity activity, final String extra) {
        final Intent intent = new Intent(activity, activity.getClass());
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task gets the intent through
        // onNewIntent instead of a new one being created. Any activities above that instance are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(extra, true);
        activity.startActivity(intent);
    }
}
