/*
 * Checks the update chain. With a Trial licence stored, UpdateScheduler.scheduleDefault sets an
 * RTC alarm, records its trigger time under NEXT_UPDATE_TIME, and its pending intent starts
 * UpdaterService. Starting the service with that intent against a stub LicenseServer makes exactly
 * one request, and the service then stops itself. The stored state and expiry stay unchanged, and
 * an alarm is scheduled again.
 */
package com.telteno.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import app.core.UpdateScheduler;
import stub.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceTest {

    @Test
    public void alarmStartsUpdaterWhoseRefusedRunKeepsTheState() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(ctx);
        Date expires = new Date(System.currentTimeMillis() + 10 * 86400000L);
        // Stores a Trial state expiring ten days ahead (10 * 86400000 ms), which must survive the
        // run unchanged.
        info.store(ServiceState.Trial, expires, 14, 3);

        assertTrue(UpdateScheduler.getInstance().scheduleDefault());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(alarm.getTriggerAtMs(), settings.getLong(ApplicationSettings.Key.NEXT_UPDATE_TIME));
        // The alarm's saved intent is reused as the start intent, so the service is started
        // exactly as the alarm would start it.
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdaterService.class.getName(), start.getComponent().getClassName());

        LicenseServer server = new LicenseServer();
        try {
            // The update server URL is set before the start so the service's request goes to the
            // stub.
            settings.setString(ApplicationSettings.Key.UPDATE_SERVER_URL, server.url());
            UpdaterService service = Robolectric.buildService(UpdaterService.class, start).create().startCommand(0, 7).get();
            // The service works off the test thread, so this polls every 50 ms, up to 200 times
            // (about ten seconds), until it stops itself.
            for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(1, server.requests.get());
        } finally {
            server.stop();
        }
        // After the run the stored state and expiry still match what was stored before it.
        assertEquals(ServiceState.Trial, info.getServiceState());
        assertEquals(expires, info.getExpirationDate());
        // the next update is scheduled again
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
