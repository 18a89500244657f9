/*
 * Drives one purchase at a time for its BillingFragment: purchase stores the request in pending,
 * binds to the billing service when no binder is held, and sends the request once connected;
 * handleActivityResult checks the purchase screen's result. Each ending, paid or not, goes through
 * finish, which clears pending and reports to the fragment, so a non-null pending means a purchase
 * is in progress.
 */
package app.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to the store's billing service, asks it for the purchase screen of a product, and reads
 * that screen's result (request 12345).
 */
public final class BillingServiceConnection {

    public static final String ACTION_BIND = "com.telteno.ms.billing.BIND";
    public static final int TRANSACTION_BUY_INTENT = 1;
    public static final int REQUEST_PURCHASE = 12345;
    /** Store response codes. */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR = 6;

    public boolean newPurchase = true;
    public Context context;
    public boolean bound;
    public ServiceConnection serviceConnection;
    public IBinder billingService;
    private final BillingFragment fragment;
    private Bundle pending;

    BillingServiceConnection(final BillingFragment fragment, final Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    /** Binds if needed, then asks the store for the purchase screen. */
    void purchase(final String productId, final String storePackage, final String payload, final String accountId) {
        // A new call replaces any earlier pending request; newPurchase travels with it.
        pending = new Bundle();
        pending.putString("productId", productId);
        pending.putString("developerPayload", payload);
        pending.putString("accountId", accountId);
        pending.putBoolean("newPurchase", newPurchase);
        if (billingService != null) {
            requestPurchase();
            return;
        }
        // The connection object is made once and reused by later binds.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    billingService = service;
                    // Skipped when the purchase has already ended, so a reconnect does not reopen
                    // a finished purchase.
                    if (pending != null) {
                        requestPurchase();
                    }
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    billingService = null;
                }
            };
        }
        final Intent intent = new Intent(ACTION_BIND);
        // Without a store package the bind goes to this app's own package.
        intent.setPackage(storePackage == null || storePackage.isEmpty() ? context.getPackageName() : storePackage);
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            finish(false, RESPONSE_ERROR);
        }
    }

    private void requestPurchase() {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeBundle(pending);
            billingService.transact(TRANSACTION_BUY_INTENT, data, reply, 0);
            final Bundle answer = reply.readBundle(getClass().getClassLoader());
            final Intent buyIntent = answer == null ? null : (Intent) answer.getParcelable("BUY_INTENT");
            // A missing reply bundle and a missing code both count as RESPONSE_ERROR.
            final int code = answer == null ? RESPONSE_ERROR : answer.getInt("RESPONSE_CODE", RESPONSE_ERROR);
            // A detached fragment has no activity to start the screen from, so the purchase ends
            // unpaid with the store's code.
            if (code != RESPONSE_OK || buyIntent == null || fragment.getActivity() == null) {
                finish(false, code);
            } else {
                fragment.getActivity().startActivityForResult(buyIntent, REQUEST_PURCHASE);
            }
        } catch (RemoteException e) {
            finish(false, RESPONSE_ERROR);
        } finally {
            // Both parcels are recycled on every path, errors included.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Reads the store's answer. It counts as paid only when the screen returned OK with purchase
     * data for the pending product and payload.
     *
     * @return Whether the result was the purchase's
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results of other requests, or ones arriving with no purchase pending, are left for other
        // handlers.
        if (requestCode != REQUEST_PURCHASE || pending == null) {
            return false;
        }
        final int code = data == null ? RESPONSE_ERROR : data.getIntExtra("RESPONSE_CODE", RESPONSE_ERROR);
        boolean paid = false;
        // When data is null, code is RESPONSE_ERROR, so this test fails before data is
        // dereferenced.
        if (resultCode == Activity.RESULT_OK && code == RESPONSE_OK && data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
            try {
                final JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                // A null pending payload reads as empty and so matches purchase data with no
                // developerPayload, since optString gives empty for a missing key.
                paid = pending.getString("productId").equals(purchase.optString("productId"))
                        && pending.getString("developerPayload", "").equals(purchase.optString("developerPayload"));
            } catch (JSONException e) {
                paid = false;
            }
        }
        // An unpaid result whose code is 0 is reported as 6: a cancelled screen with RESPONSE_OK,
        // or data for another product, both report RESPONSE_ERROR.
        finish(paid, paid ? RESPONSE_OK : (code == RESPONSE_OK ? RESPONSE_ERROR : code));
        return true;
    }

    private void finish(final boolean paid, final int code) {
        // The product id is read before pending is cleared; every caller reaches here with a
        // request pending.
        final String productId = pending.getString("productId");
        pending = null;
        fragment.onPurchaseFinished(paid, productId, code);
    }
}
