package app.core;

import android.content.Context;

/**
 * The lookup service that LookupServiceLocator hands out: the application context with the
 * config and extras it was initialised with.
 */
public final class LookupService {

    public final Context context;
    public final LookupConfig config;
    public final LookupExtras extras;

    public LookupService(Context context, LookupConfig config, LookupExtras extras) {
        this.context = context;
        this.config = config;
        this.extras = extras;
    }
}
