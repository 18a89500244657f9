/*
 * Schedules the next update run of UpdaterService with a one-shot wall-clock alarm, then stores
 * the planned time in the settings and tracks the event. Subclasses supply the default interval,
 * and getInstance returns one shared DefaultUpdateScheduler. The scheduling methods return false,
 * with nothing stored, when no AlarmManager or PendingIntent is available.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdaterService;

import java.util.Calendar;
import java.util.Date;

public abstract class UpdateScheduler {
	private static UpdateScheduler instance = new DefaultUpdateScheduler();
	private Context context = MobileSecurityApplication.getContext();
	/**
	 * RTC alarms use wall-clock time and do not wake a sleeping device.
	 */
	private final int alarmType = AlarmManager.RTC;

	public synchronized static UpdateScheduler getInstance() {
		return instance;
	}

	protected UpdateScheduler() {
	}

	public final boolean scheduleDefault() {
		return scheduleAfter(getIntervalMillis());
	}

	public final boolean scheduleAfter(long interval) {
		boolean success = false;
		Intent intent = new Intent(this.context, UpdaterService.class);
		intent.putExtra(UpdaterService.EXTRA_SERVICE_TYPE, UpdaterService.TYPE_UPDATE);
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so only the
		// latest schedule fires.
		PendingIntent pendingIntent = PendingIntent.getService(this.context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null && pendingIntent != null) {
			// An interval of 3600000 sets the alarm one hour after the current time.
			long nextUpdate = Calendar.getInstance().getTimeInMillis()
					+ interval;
			alarmManager.set(this.alarmType, nextUpdate, pendingIntent);
			ApplicationSettings.getInstance().setNextUpdateTime(
					new Date(nextUpdate));

			EventTracker.getInstance().track(TrackingEvent.updateScheduled());
			success = true;
		}
		return success;
	}

	protected abstract long getIntervalMillis();
}
