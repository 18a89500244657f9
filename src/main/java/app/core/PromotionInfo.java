package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import java.util.Date;

/**
 * A promotion message from the update information: what to show, the time of day to show it, and
 * the dates that bound its schedule.
 */
public final class PromotionInfo {

    public final Uri url;
    public final String title;
    // Time of day (hour and minute) at which the notification appears
    public final Time time;
    // Until this date the notification is scheduled for the campaign's end
    public final Date endDate;
    // No notification is scheduled beyond this date
    public final Date stopDate;
    // Days until the notification appears again when nothing else is scheduled
    public final int fallbackDays;

    public PromotionInfo(Uri url, String title, int hour, int minute, Date endDate, Date stopDate, int fallbackDays) {
        this.url = url;
        this.title = title;
        this.time = new Time();
        this.time.hour = hour;
        this.time.minute = minute;
        this.endDate = endDate;
        this.stopDate = stopDate;
        this.fallbackDays = fallbackDays;
    }

    /**
     * Builds the user agent of the app's server requests: the product name, the package with its
     * version, and the platform.
     */
    public static String buildUserAgent(Context context, String product) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed; keep the fallback below
        }
        return product + " " + context.getPackageName() + "/" + (version != null ? version : "na")
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
