package com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velnenor.bluetoothleutils.autonight.AHSAutoNightConfig;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.TimeUtils;

/**
 * A class for saving and retrieving the actual values of the auto night mode
 * settings
 */
public final class AutoNightModeHelper {

    /**
     * Stores the settings in the app's default SharedPreferences under the fixed keys below. The
     * same keys are read, written and checked in every method, so all of them must change
     * together.
     */
    private final SharedPreferences mSharedPreferences;
    private final Resources mResources;
    private final Context mContext;

    public AutoNightModeHelper(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mResources = context.getResources();
    }

    /**
     * @return a {@link Time} with the saved start time of night mode
     */
    public Time getStartTime() {
        // Each field falls back to its own resource default. A partial save can therefore mix a
        // stored hour with a default minute.
        int startHour = mSharedPreferences.getInt("preference_auto_night_mode_start_hour",
                mResources.getInteger(R.integer.default_auto_night_start_hour));
        int startMinute = mSharedPreferences.getInt("preference_auto_night_mode_start_min",
                mResources.getInteger(R.integer.default_auto_night_start_min));
        return new Time(startHour, startMinute);
    }

    /**
     * @return a {@link Time} with the saved stop time of night mode
     */
    public Time getStopTime() {
        int stopHour = mSharedPreferences.getInt("preference_auto_night_mode_stop_hour",
                mResources.getInteger(R.integer.default_auto_night_stop_hour));
        int stopMinute = mSharedPreferences.getInt("preference_auto_night_mode_stop_min",
                mResources.getInteger(R.integer.default_auto_night_stop_min));
        return new Time(stopHour, stopMinute);
    }

    /**
     * @return true if the night mode is on, false otherwise
     */
    public boolean isAutoNightEnabled() {
        // Defaults to false when the value has never been saved.
        return mSharedPreferences.getBoolean("preference_auto_night_mode", false);
    }

    /**
     * Checks if there is no saved data in shared preferences for the auto night mode.
     *
     * @return true if there are no values saved, false otherwise
     */
    public boolean isUsingDefaultValues() {
        // Returns true only when none of the four time keys exist. A single stored key makes it
        // false, and the enabled flag is not checked.
        return !mSharedPreferences.contains("preference_auto_night_mode_start_hour") &&
                !mSharedPreferences.contains("preference_auto_night_mode_start_min") &&
                !mSharedPreferences.contains("preference_auto_night_mode_stop_hour") &&
                !mSharedPreferences.contains("preference_auto_night_mode_stop_min");
    }

    /**
     * Saves the given values to shared preferences
     *
     * @param enabled
     *            whether the night mode is on
     * @param startTime
     *            the start time of the night mode
     * @param stopTime
     *            the stop time of the night mode
     */
    public void saveAutoNightSettings(boolean enabled, Time startTime, Time stopTime) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("preference_auto_night_mode", enabled);
        editor.putInt("preference_auto_night_mode_start_hour", startTime.getHour());
        editor.putInt("preference_auto_night_mode_start_min", startTime.getMinute());
        editor.putInt("preference_auto_night_mode_stop_hour", stopTime.getHour());
        editor.putInt("preference_auto_night_mode_stop_min", stopTime.getMinute());
        // apply() writes to disk asynchronously, but the in-memory values are updated at once, so
        // reads made straight after this call already see the new times.
        editor.apply();
    }

    /**
     * @return a {@link AHSAutoNightConfig} built from the saved auto night values
     */
    public AHSAutoNightConfig getAHSAutoNightConfig() {
        Time startTime = getStartTime();
        Time stopTime = getStopTime();
        // The configuration is rebuilt from the stored values, not from any unsaved edits, so it
        // should be requested only after saveAutoNightSettings.
        return new AHSAutoNightConfig(isAutoNightEnabled(),
                startTime.getHour(), startTime.getMinute(),
                stopTime.getHour(), stopTime.getMinute());
    }

    /**
     * Sends a client command asking to send the auto night configuration
     */
    public void sendAutoNightSettings() {
        // This only queues a command through ThreadManager. The configuration itself is read
        // later, by whichever code handles the action.
        Intent intentAutoNightMode = new Intent("action.send_auto_night");
        ThreadManager.getInstance(mContext).sendClientCommand(intentAutoNightMode);
    }

    /**
     * Class to represent the time of the saved values of auto night
     */
    public static class Time {

        private int mHour;
        private int mMinute;

        public Time(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        public String formatTime(Context context) {
            return TimeUtils.formatTime(context, mHour, mMinute);
        }
    }
}
