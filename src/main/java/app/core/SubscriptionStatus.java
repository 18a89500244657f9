package app.core;

import java.util.Date;

/**
 * Subscription state as shown to the user, together with the expiration date it was computed from.
 */
public final class SubscriptionStatus {

    public enum SubscriptionState {
        Undefined, NotActivated, Free, Trial, Valid, ExpiresSoon, ExpiresVerySoon, Expired
    }

    public SubscriptionState state;
    public Date date;

    public SubscriptionStatus() {
        this(SubscriptionState.Undefined, null);
    }

    public SubscriptionStatus(SubscriptionState state, Date date) {
        this.state = state;
        this.date = date;
    }
}
