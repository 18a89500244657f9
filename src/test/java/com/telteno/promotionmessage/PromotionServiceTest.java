/*
 * Checks PromotionService against promotion info stored in FsmsUpdateInformation. A plain start
 * posts a notification under id -18, titled from the info, and sets an RTC alarm that starts the
 * service again; the alarm's trigger time is also stored under SCHEDULED_PROMOTION_TIME. With a
 * stop date only one day out, the notification still appears but no alarm is set. A start carrying
 * the launch-URL extra opens the URL with ACTION_VIEW, marks it launched and clears the scheduled
 * time, and later starts show nothing.
 */
package com.telteno.promotionmessage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

import app.core.PromotionInfo;

@RunWith(RobolectricTestRunner.class)
public class PromotionServiceTest {
    private static final String URL = "https://promo.example/offer";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Settings come from a process-wide singleton that the service under test also writes.
     */
    private final ApplicationSettings settings = ApplicationSettings.getInstance();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Stores a promotion whose stop date lies stopFromNow ms ahead; the other date is fixed at
     * five days ahead (5 * 86400000 ms).
     */
    private void promote(long stopFromNow) {
        long now = System.currentTimeMillis();
        FsmsUpdateInformation.getInstance(app).setPromotionInfo(new PromotionInfo(Uri.parse(URL), "Offer", 10, 0,
                new Date(now + 5 * 86400000L), new Date(now + stopFromNow), 3));
    }

    private void start(Intent intent) {
        // Runs onStartCommand synchronously with flags 0 and start id 1.
        Robolectric.buildService(PromotionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void showsNotificationAndSetsAlarm() {
        promote(30 * 86400000L);
        start(new Intent(app, PromotionService.class));
        assertEquals("Offer", notifications.getNotification(-18).extras.getString("android.title"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The scheduled trigger time must equal the value recorded in settings, so the two stay in
        // step.
        assertEquals(alarm.getTriggerAtMs(), settings.getLong(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME));
        assertEquals(PromotionService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noAlarmBeyondStopDate() {
        // A stop date one day out (86400000 ms), against thirty days in the tests around it, must
        // still notify but leave no alarm.
        promote(86400000L);
        start(new Intent(app, PromotionService.class));
        assertNotNull(notifications.getNotification(-18));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void launchUrlOpensItOnceAndMarksLaunched() {
        promote(30 * 86400000L);
        start(new Intent(app, PromotionService.class).putExtra(PromotionService.INTENT_EXTRA_LAUNCH_URL, URL));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());
        assertTrue(settings.getBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED));
        assertEquals(0L, settings.getLong(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME));
        // once launched, later starts show nothing
        start(new Intent(app, PromotionService.class));
        assertNull(notifications.getNotification(-18));
    }
}
