package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.R;

import app.core.BillingFragment;
import app.core.FragmentManager;

/** Holds an activity's billing fragment. */
public final class IabActivityHelper {

    /** An activity that runs purchases through its billing fragment. */
    public interface IIabWrapper {
        void setupIabFragment();
        void startPurchase(IPurchaseOperationStartedListener startedListener);
        void releaseIabHelper();
    }

    public BillingFragment billingFragment;

    /** @return Whether a billing fragment is set, looking it up by tag after a recreation. */
    public boolean hasBillingFragment(final FragmentManager manager) {
        if (billingFragment == null) {
            billingFragment = (BillingFragment) manager.findFragmentByTag(BillingFragment.class.getSimpleName());
        }
        return billingFragment != null;
    }

    /** @return The id of the subscription product sold in the store. */
    public static String getProductId(final Context context) {
        return context.getString(R.string.iab_product_id);
    }
}
