package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telteno.ms.ui.BillingUIObserver;

/** Runs purchases for its activity through a BillingServiceConnection. */
public final class BillingFragment extends Fragment {

    public enum State { IDLE, PURCHASING }

    public State state = State.IDLE;
    public BillingServiceConnection billingConnection;
    private BillingUIObserver observer;

    /**
     * @param storePackage Package of the store's billing service; empty for this app's own
     * @param payload Developer payload the store must give back with the purchase
     * @param observer Class shown the outcome
     * @param accountId Account the purchase is made for
     */
    public static BillingFragment newInstance(final String storePackage, final String payload,
            final Class<? extends BillingUIObserver> observer, final String accountId) {
        final BillingFragment fragment = new BillingFragment();
        final Bundle args = new Bundle();
        args.putString("store", storePackage);
        args.putString("payload", payload);
        args.putString("observer", observer.getName());
        args.putString("account", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            observer = (BillingUIObserver) Class.forName(getArguments().getString("observer"))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        billingConnection = new BillingServiceConnection(this, getActivity().getApplicationContext());
    }

    /** Starts buying the product in the store. */
    public void purchase(final String productId) {
        if (billingConnection == null) {
            billingConnection = new BillingServiceConnection(this, getActivity().getApplicationContext());
        }
        state = State.PURCHASING;
        final Bundle args = getArguments();
        billingConnection.purchase(productId, args.getString("store"), args.getString("payload"),
                args.getString("account"));
    }

    /** Called by the connection with the store's answer. */
    void onPurchaseFinished(final boolean paid, final String productId, final int responseCode) {
        state = State.IDLE;
        if (getActivity() == null) {
            return;
        }
        if (paid) {
            observer.onPurchaseSuccess(getActivity(), productId, billingConnection.newPurchase);
        } else {
            observer.onPurchaseError(getActivity(), responseCode);
        }
    }
}
