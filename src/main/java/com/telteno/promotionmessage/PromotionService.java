package com.telteno.promotionmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Calendar;
import java.util.Date;

import app.core.NotificationHelper;
import app.core.PromotionInfo;

/**
 * Started service that shows the promotion notification, opens its URL when started from that
 * notification, and reschedules itself through an RTC alarm. Every command ends with stopSelf, so
 * no instance stays running between starts.
 */
public class PromotionService extends Service {

    public static final String INTENT_EXTRA_SCHEDULE_ONLY = "com.telteno.promotionmessage.notify.scheduleOnly";
    public static final String INTENT_EXTRA_LAUNCH_URL    = "com.telteno.promotionmessage.notify.launchUrl";

    @Override
    public void onCreate() {
    }

    /**
     * Schedule-only start: the alarm is recomputed but no notification is shown.
     */
    public static synchronized void scheduleService(Context context) {
        final Intent intent = new Intent(context, PromotionService.class);
        intent.putExtra(INTENT_EXTRA_SCHEDULE_ONLY, true);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent aIntent, int flags, int startId) {
        super.onStartCommand(aIntent, flags, startId);

        final ApplicationSettings settings = ApplicationSettings.getInstance();
        // Once the launched flag is set, every later start only stops the service, including alarm
        // starts. Nothing here clears the flag.
        if (settings.getBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED)) {
            // reminder has opened, thus is no longer published
            stopSelf(startId);

        } else if (null == aIntent) {
            // start intents might theoretically return null, in which case the service should simply be stopped
            stopSelf(startId);

        } else {
            final FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(this);
            final PromotionInfo info = updateInformation.getPromotionInfo();

            final String launchUrl = aIntent.getStringExtra(INTENT_EXTRA_LAUNCH_URL);
            final boolean scheduleOnly = aIntent.getBooleanExtra(INTENT_EXTRA_SCHEDULE_ONLY, false);

            if (null != info) {
                // The URL must equal the current promotion's URL exactly. A notification carrying
                // another URL falls through to the show branch instead.
                if (null != launchUrl && launchUrl.equals(info.url.toString())) {
                    // launch intent is used from the notification
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(browserIntent);

                    // reminder will open -> reset any alarms and save launched flag
                    settings.setNextAlarmTime(new Date(0));
                    settings.setPromotionLaunched(true);

                } else if (!scheduleOnly) {
                    // any other intent publishes the notification and sets an alarm to appear in fallback days
                    final NotificationHelper nh = new NotificationHelper(MobileSecurityApplication.getContext());
                    // Cancelling first makes the show replace any notification already posted
                    // under the same id.
                    nh.notificationManager.cancel(-18);
                    nh.show(-18, info.title, info.url.toString());

                    if (null != info) {
                        // A zero or negative delay means no alarm. This covers a time that has
                        // already passed and one beyond the stop date.
                        final long delay = computeDelayMillis(info);
                        if (delay > 0) {
                            setAlarm(this, delay);
                        }
                    }

                } else if (null != info) {
                    // scheduling only
                    final long delay = computeDelayMillis(info);
                    if (delay > 0) {
                        setAlarm(this, delay);
                    }
                }
                // else: nothing to do
            }

            // stopSelf(startId) only stops the service if no newer start has arrived since this
            // one.
            stopSelf(startId);  // stop this service
        }

        // After the process is killed, a sticky restart delivers a null intent, which the null
        // branch above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // leave service unbound
        return null;
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier alarm, so at most one is
     * pending. Its intent has no extras, so the alarm arrives as a non-schedule-only start and
     * shows the notification. Returns false and stores nothing if either system object is null.
     */
    private static boolean setAlarm(final Context aContext, long aDelayMillis) {
        boolean result = false;

        final AlarmManager alarmManager = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent alarmIntent =
            PendingIntent.getService(aContext, 0, new Intent(aContext, PromotionService.class),
                                     PendingIntent.FLAG_CANCEL_CURRENT);
        if (null != alarmManager && null != alarmIntent) {
            final long triggerAtMillis = Calendar.getInstance().getTimeInMillis() + aDelayMillis;
            alarmManager.set(AlarmManager.RTC, triggerAtMillis, alarmIntent);
            final ApplicationSettings settings = ApplicationSettings.getInstance();
            settings.setNextAlarmTime(new Date(triggerAtMillis));
            result = true;
        }

        return result;
    }

    /**
     * Gets a new alarm start time in millis from now in case a new promotion time is used.
     *
     * @param aInfo the promotion message information used to get the schedule time and the stop time
     * @return time in millis from now to the alarm time; negative if no alarm or a notification should be set at all.
     */
    private static long computeDelayMillis(final PromotionInfo aInfo) {
        // The endDate check comes before the stored schedule time. A stored future time is
        // therefore only used once endDate has passed.
        final Calendar now = Calendar.getInstance();
        final Time time = aInfo.time;
        final long nowMillis = now.getTime().getTime();
        final ApplicationSettings settings = ApplicationSettings.getInstance();
        final Date scheduledMillisDate = settings.getDate(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME);
        // A stored value of 0 means no schedule time has been saved.
        final long scheduledMillis = scheduledMillisDate.getTime();

        // find first day to schedule from or leave if nothing found
        int plusDays = 0;

        if(nowMillis < aInfo.endDate.getTime()){

            /* Campaign will end in the future, so ...*/

            final Date endPromotionDate = aInfo.endDate;
            final Date nowPromotionDate =now.getTime();

            /* Difference between campaign end and today in days */
            final int daysToEnd = (int) ((endPromotionDate.getTime() - nowPromotionDate.getTime()) / DateUtils.DAY_IN_MILLIS);

            plusDays = daysToEnd;

        } else if(0 == scheduledMillis) {
            // check if a notification should be set for now offset by a two decimal digits minute buffer
            final int nowTime = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE) + 2;
            final int scheduleTime = time.hour * 100 + time.minute;
            plusDays = nowTime > scheduleTime? 1: 0;

        } else if (scheduledMillis > nowMillis) {
            // scheduled time is in the future, so use it
            return scheduledMillis - nowMillis;

        } else {
            // plusDays is still 0 here, so this counts fallbackDays from today.
            plusDays += aInfo.fallbackDays;
        }

        // The day offset is added to the current date, then the time of day is replaced with the
        // promotion's hour and minute.
        final Calendar scheduledDate = Calendar.getInstance();
        scheduledDate.add(Calendar.DAY_OF_MONTH, plusDays);
        scheduledDate.set(Calendar.HOUR_OF_DAY, time.hour);
        scheduledDate.set(Calendar.MINUTE, time.minute);
        scheduledDate.set(Calendar.SECOND, 0);
        scheduledDate.set(Calendar.MILLISECOND, 0);

        // stop if ran beyond the stop time
        if (scheduledDate.getTime().getTime() > aInfo.stopDate.getTime()) {
            // -1 tells callers to set no alarm at all.
            return -1;
        }

        // found a time, use it
        return scheduledDate.getTime().getTime() - System.currentTimeMillis();
    }
}
