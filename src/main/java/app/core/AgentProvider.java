package app.core;

import android.content.Context;

/**
 * User agent of the scanner's lookups: the same one PromotionInfo.buildUserAgent builds.
 */
public final class AgentProvider {

    public static String build(Context context) {
        return PromotionInfo.buildUserAgent(context, "ULTRALIGHT/na");
    }
}
