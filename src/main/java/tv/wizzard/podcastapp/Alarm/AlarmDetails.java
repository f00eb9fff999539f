/*
 * Holds the alarm settings in memory and copies them to and from preferences under six fixed keys.
 * A caller reads from prefs, changes fields through the setters, then saves. LibsynAlarmManager
 * saves them on each setAlarm call.
 */
package tv.wizzard.podcastapp.Alarm;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The wake-up alarm: when (minutes of the day, -1 for none), which episode of which show (episode
 * 0: the show's newest audio), at what volume (percent), and whether it offers snooze.
 */
public class AlarmDetails {
    private boolean mActive;
    /**
     * -1 means no time is set, and setAlarm schedules nothing while the value is negative.
     */
    private long mTimeOfDay = -1;
    private long mEpisodeId;
    private long mDestId;
    private int mVolume = 100;
    private boolean mSnooze;

    /**
     * Overwrites every field from preferences. Only the volume passes its own default of 100, so
     * the other fields get whatever the Utils readers return for missing keys.
     */
    public void readFromPrefs() {
        mActive = Utils.readBooleanPreference("LibsynAlarmActive");
        mTimeOfDay = Utils.readLongPreference("LibsynAlarmTimeOfDay");
        mEpisodeId = Utils.readLongPreference("LibsynAlarmEpisode");
        mDestId = Utils.readLongPreference("LibsynAlarmDestination");
        mVolume = Utils.readIntPreference("LibsynAlarmVolume", 100);
        mSnooze = Utils.readBooleanPreference("LibsynAlarmSnooze");
    }

    /**
     * Writes under the same keys that readFromPrefs reads; renaming a key on one side only would
     * make saved settings come back as defaults.
     */
    public void saveToPrefs() {
        Utils.saveBooleanPreference(mActive, "LibsynAlarmActive");
        Utils.saveLongPreference(mTimeOfDay, "LibsynAlarmTimeOfDay");
        Utils.saveLongPreference(mEpisodeId, "LibsynAlarmEpisode");
        Utils.saveLongPreference(mDestId, "LibsynAlarmDestination");
        Utils.saveIntPreference(mVolume, "LibsynAlarmVolume");
        Utils.saveBooleanPreference(mSnooze, "LibsynAlarmSnooze");
    }

    public boolean isAlarmActive() {
        return mActive;
    }

    public void setAlarmActive(boolean active) {
        mActive = active;
    }

    public long getTimeOfDay() {
        return mTimeOfDay;
    }

    public void setTimeOfDay(long minutes) {
        mTimeOfDay = minutes;
    }

    public long getEpisodeId() {
        return mEpisodeId;
    }

    public long getDestId() {
        return mDestId;
    }

    public int getVolume() {
        return mVolume;
    }

    public boolean getSnooze() {
        return mSnooze;
    }
}
