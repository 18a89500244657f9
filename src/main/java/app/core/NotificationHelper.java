/*
 * Posts promotion notifications whose tap opens the promotion's address through PromotionService.
 * Builder wraps the platform builder so that callers never touch channel setup: on Android 8 and
 * later it creates the channel named in resources the first time it is missing.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.promotionmessage.PromotionService;

/**
 * Builds and posts notifications on the app's notification channel, which is created on first use.
 */
public final class NotificationHelper {
    /**
     * Public so callers can cancel or replace notifications by the ids they passed to show.
     */
    public final NotificationManager notificationManager;
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts a promotion notification with title and text (the promotion's address) under id,
     * replacing one with that id. A tap starts PromotionService with the address to open.
     */
    public void show(int id, String title, String text) {
        // text doubles as the address handed to the service, so it must be the URL the tap should
        // open.
        Intent launch = new Intent(context, PromotionService.class).putExtra(PromotionService.INTENT_EXTRA_LAUNCH_URL, text);
        // The channel id comes from resources; Builder creates the channel if it does not exist
        // yet.
        Builder builder = new Builder(context, context.getString(R.string.ultralight_notification_channel_id));
        // The pending intent uses id as its request code, so each id keeps its own intent.
        // FLAG_UPDATE_CURRENT swaps in the new address for an existing id, and FLAG_IMMUTABLE
        // stops others from changing it.
        builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.ultralight_notification_scanning_icon)
                .setContentIntent(PendingIntent.getService(context, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting with an id already shown replaces that notification.
        notificationManager.notify(id, builder.build());
    }

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Channels exist only from Android 8 (O); from then on a notification needs one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(channelId) == null) {
                    // Low importance: the notification is shown without sound.
                    nm.createNotificationChannel(new NotificationChannel(channelId,
                            context.getString(R.string.ultralight_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
                }
                builder = new Notification.Builder(context, channelId);
            } else {
                // Older platforms have no channels, so channelId is not used.
                builder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
