package com.telteno.ms.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings.Key;

import java.util.Date;

import app.core.PromotionInfo;
import app.core.SubscriptionManager;

/**
 * The update information last given by the licence server: service state, expiration date, the
 * day counts below which the subscription expires (very) soon, and the promotion message. It is
 * kept in the application settings, so it survives restarts; a fresh install holds Undefined.
 */
public final class FsmsUpdateInformation {

    private static FsmsUpdateInformation instance;

    private final ApplicationSettings settings = ApplicationSettings.getInstance();

    /**
     * @param context any context; the information is stored with the application's settings
     */
    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance == null) {
            instance = new FsmsUpdateInformation();
        }
        return instance;
    }

    private FsmsUpdateInformation() {
    }

    public ServiceState getServiceState() {
        return ServiceState.valueOf(settings.getString(Key.SERVICE_STATE));
    }

    /**
     * @return the expiration date, Date(0) when none was given
     */
    public Date getExpirationDate() {
        return settings.getDate(Key.EXPIRATION_DATE);
    }

    public int getExpiresSoonDays() {
        return settings.getInt(Key.EXPIRES_SOON_DAYS);
    }

    public int getExpiresVerySoonDays() {
        return settings.getInt(Key.EXPIRES_VERY_SOON_DAYS);
    }

    /**
     * Stores the state from the licence server. A change reaches SubscriptionManager as its
     * message 101, which notifies its listeners.
     */
    public void store(ServiceState state, Date expirationDate, int expiresSoonDays, int expiresVerySoonDays) {
        boolean changed = state != getServiceState() || !expirationDate.equals(getExpirationDate())
                || expiresSoonDays != getExpiresSoonDays() || expiresVerySoonDays != getExpiresVerySoonDays();
        settings.setString(Key.SERVICE_STATE, state.name());
        settings.setDate(Key.EXPIRATION_DATE, expirationDate);
        settings.setInt(Key.EXPIRES_SOON_DAYS, expiresSoonDays);
        settings.setInt(Key.EXPIRES_VERY_SOON_DAYS, expiresVerySoonDays);
        if (changed) {
            SubscriptionManager.getInstance().handler.sendEmptyMessage(101);
        }
    }

    /**
     * @return the current promotion, or null when there is none
     */
    public PromotionInfo getPromotionInfo() {
        String url = settings.getString(Key.PROMOTION_URL);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String[] time = settings.getString(Key.PROMOTION_TIME).split(":");
        return new PromotionInfo(Uri.parse(url), settings.getString(Key.PROMOTION_TITLE),
                Integer.parseInt(time[0]), Integer.parseInt(time[1]),
                settings.getDate(Key.PROMOTION_END_DATE), settings.getDate(Key.PROMOTION_STOP_DATE),
                settings.getInt(Key.PROMOTION_FALLBACK_DAYS));
    }

    /**
     * Stores the promotion, or removes it when info is null.
     */
    public void setPromotionInfo(PromotionInfo info) {
        settings.setString(Key.PROMOTION_URL, info == null ? "" : info.url.toString());
        settings.setString(Key.PROMOTION_TITLE, info == null ? "" : info.title);
        settings.setString(Key.PROMOTION_TIME, info == null ? "" : info.time.hour + ":" + info.time.minute);
        settings.setLong(Key.PROMOTION_END_DATE, info == null ? 0L : info.endDate.getTime());
        settings.setLong(Key.PROMOTION_STOP_DATE, info == null ? 0L : info.stopDate.getTime());
        settings.setInt(Key.PROMOTION_FALLBACK_DAYS, info == null ? 0 : info.fallbackDays);
    }
}
