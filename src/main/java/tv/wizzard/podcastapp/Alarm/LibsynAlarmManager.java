/*
 * Turns alarm details into one pending broadcast to LibsynAlarmReceiver and registers it with the
 * system AlarmManager, or cancels it. setAlarm saves the details first, then works out the next
 * wall-clock moment for the minute of day. cancelAlarm unschedules the broadcast and turns the
 * saved active flag off.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the wake-up alarm at the next time its minute of the day comes round.
 */
public class LibsynAlarmManager {

    /**
     * Request code 0 and the same receiver class give one shared PendingIntent, and
     * FLAG_UPDATE_CURRENT swaps in the newest extras. Intent matching ignores extras, so the
     * null-details intent built for cancel still finds the scheduled one.
     */
    private PendingIntent alarmIntent(Context context, AlarmDetails details) {
        Intent intent = new Intent(context, LibsynAlarmReceiver.class);
        if (details != null) {
            intent.putExtra("libsyn_alarm_episode", details.getEpisodeId());
            intent.putExtra("libsyn_alarm_destination", details.getDestId());
            intent.putExtra("libsyn_alarm_volume", details.getVolume());
            intent.putExtra("libsyn_alarm_snooze", details.getSnooze());
        }
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void setAlarm(Context context, AlarmDetails details) {
        details.saveToPrefs();
        // The details are saved even when nothing gets scheduled.
        if (!details.isAlarmActive() || details.getTimeOfDay() < 0) return;
        // Wraps the value to one day: 1530 gives 90, which is 01:30, and 450 gives 07:30.
        long minutes = details.getTimeOfDay() % (24 * 60);
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
        when.set(Calendar.MINUTE, (int) (minutes % 60));
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow: at 08:00, a 07:30 alarm fires at 07:30 the
        // next day.
        if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device, and setting the same PendingIntent again replaces the
        // earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), alarmIntent(context, details));
    }

    /**
     * Unschedules the alarm; its details stay saved, marked inactive.
     */
    public void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, null));
        AlarmDetails details = new AlarmDetails();
        details.readFromPrefs();
        details.setAlarmActive(false);
        details.saveToPrefs();
    }
}
