/*
 * Drives MainActivity's in-app billing path under Robolectric. setupIabFragment adds a
 * BillingFragment tagged "BillingFragment", and startPurchase binds the stub store service and
 * launches its purchase screen for a result. That result goes through the fragment's
 * BillingServiceConnection and comes back to the activity as an intent with a purchase error or
 * success flag. The tests check that setup adds only one fragment, even across recreation, that an
 * unpaid answer returns the UI to the subscribe page, that releaseIabHelper unbinds and removes
 * the fragment, and that only an answer whose productId matches the pending purchase counts as
 * paid.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.core.BillingFragment;
import app.core.BillingServiceConnection;
import stub.BillingStoreService;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * Counts by type rather than by tag, so a second BillingFragment added under any tag would
     * still push the count above one.
     */
    private static int billingFragments(MainActivity a) {
        int n = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            n += f instanceof BillingFragment ? 1 : 0;
        }
        return n;
    }

    /**
     * Takes MainActivity through create, start and resume with an explicit intent, then idles the
     * main looper so work posted during startup has run before a test inspects the activity.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void setupAddsTheBillingFragmentOnceAndFindsItAfterRecreation() {
        ActivityController<MainActivity> c = start();
        c.get().setupIabFragment();
        // A second call must find the fragment the first one added instead of adding another.
        c.get().setupIabFragment();
        assertEquals(1, billingFragments(c.get()));
        // After recreation the restored fragment must be found again, so the count after the next
        // setup call stays at one.
        c.recreate();
        c.get().setupIabFragment();
        assertEquals(1, billingFragments(c.get()));
    }

    @Test
    public void unpaidPurchaseComesBackAsErrorOnTheSubscribePageAndReleaseUnbinds() {
        Application app = RuntimeEnvironment.getApplication();
        // Hands the stub store service's binder to the shadow application for bindService, so the
        // billing connection's bind reaches a connected service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingStoreService.class),
                Robolectric.setupService(BillingStoreService.class).onBind(null));
        MainActivity a = start().get();
        a.setupIabFragment();
        // A one-element array lets the lambda set the flag, since a lambda can only capture
        // effectively final locals.
        final boolean[] started = {false};
        a.startPurchase(() -> started[0] = true);
        // Idling runs the posted bind and purchase launch, after which the connection is bound and
        // the fragment is PURCHASING.
        shadowOf(Looper.getMainLooper()).idle();
        BillingFragment f = (BillingFragment) a.getSupportFragmentManager().findFragmentByTag("BillingFragment");
        BillingServiceConnection connection = f.billingConnection;
        assertTrue(started[0]);
        assertTrue(connection.bound);
        assertEquals(BillingFragment.State.PURCHASING, f.state);

        // The store's purchase screen answers; the result comes back to the activity as request 12345.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12345, request.requestCode);
        // Runs the stub purchase screen on the launch intent; its result code and data, an unpaid
        // answer here, are fed back to the activity as the activity result.
        BillingStoreService.PurchaseScreen screen = Robolectric.buildActivity(
                BillingStoreService.PurchaseScreen.class, request.intent).setup().get();
        shadowOf(a).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Handling the result returns the fragment to IDLE and starts the activity again with the
        // error flag set and the success flag clear.
        assertEquals(BillingFragment.State.IDLE, f.state);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("intent_purchase_error", false));
        assertFalse(back.getBooleanExtra("intent_purchase_success", false));
        // Delivering that intent and idling the looper must leave the page navigator on the
        // subscribe page.
        a.onNewIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PageType.SUBSCRIBE, a.pageNavigator.currentPage);

        // A purchase is started with a null callback just before release, so the release below
        // must still unbind once, reset the state to IDLE and remove the fragment.
        a.startPurchase(null);
        a.releaseIabHelper();
        assertFalse(connection.bound);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(BillingFragment.State.IDLE, f.state);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("BillingFragment"));
    }

    @Test
    public void onlyAMatchingPaidAnswerCountsAsPaid() {
        MainActivity a = start().get();
        a.setupIabFragment();
        BillingFragment f = (BillingFragment) a.getSupportFragmentManager().findFragmentByTag("BillingFragment");
        f.purchase("subscription_1year");
        // Response code 0 with purchase data for a different productId; the connection still
        // claims request 12345 (returns true) but reports an error.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\",\"developerPayload\":\"\"}");
        assertTrue(f.billingConnection.handleActivityResult(12345, android.app.Activity.RESULT_OK, data));
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("intent_purchase_error", false));
        // A fresh purchase of the same product, answered with a matching productId, produces the
        // success flag.
        f.purchase("subscription_1year");
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"subscription_1year\",\"developerPayload\":\"\"}");
        assertTrue(f.billingConnection.handleActivityResult(12345, android.app.Activity.RESULT_OK, data));
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("intent_purchase_success", false));
        // Replaying the same answer after it was handled returns false, so one purchase request is
        // settled by a single answer.
        assertFalse(f.billingConnection.handleActivityResult(12345, android.app.Activity.RESULT_OK, data));
    }
}
