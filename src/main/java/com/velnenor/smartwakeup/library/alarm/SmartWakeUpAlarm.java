package com.velnenor.smartwakeup.library.alarm;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Data representation of a SmartWakeUp alarm
 */
public class SmartWakeUpAlarm implements Parcelable {

    // State
    private boolean mEnabled;
    private int mHour;
    private int mMinute;
    private int mSmartInterval;
    private int mRepeat;
    private long mID;
    private long mDevID;
    private int mAlarmIndex;

    // Data
    private int mSmartHour;
    private int mSmartMinute;

    /**
     * Create a SmartWakeUpAlarm with the provided parameters.
     * @param alarmIndex The index of the agent alarm
     * @param id The id from SmartWakeUpProvider
     * @param enabled True if the alarm is enabled
     * @param hour The hour for the alarm in 24 h mode
     * @param minute The minute of the alarm
     * @param smartInterval How long before the alarm shall the agent look for a suitable alarm
     * @param repeat The repeat bitmask
     * @param deviceID The device id
     */
    public SmartWakeUpAlarm(int alarmIndex, long id, boolean enabled, int hour, int minute,
            int smartInterval, int repeat, long deviceID) {
        mAlarmIndex = alarmIndex;
        mID = id;
        mEnabled = enabled;
        mHour = hour;
        mMinute = minute;
        mSmartInterval = smartInterval;
        mRepeat = repeat;
        mDevID = deviceID;
        // The smart time is derived, not passed in, so it has to be computed after hour, minute
        // and interval are assigned.
        calcSmartTime();
    }

    /**
     * Create a SmartWakeUpAlarm from a Cursor.
     * @param c the cursor from SmartWakeUpProvider
     */
    public SmartWakeUpAlarm(Cursor c) {
        // All columns are resolved before any value is read. A missing column throws
        // IllegalArgumentException before any field is set.
        final int idCol =
                c.getColumnIndexOrThrow("_id");
        final int alarmIndexCol =
                c.getColumnIndexOrThrow("alarm_index");
        final int hourCol =
                c.getColumnIndexOrThrow("hour");
        final int minuteCol =
                c.getColumnIndexOrThrow("minute");
        final int repeatCol =
                c.getColumnIndexOrThrow("repeat");
        final int smartIntervalCol =
                c.getColumnIndexOrThrow("smart_interval");
        final int devIDCol =
                c.getColumnIndexOrThrow("device_id");
        final int enabledCol =
                c.getColumnIndexOrThrow("enabled");

        mID = c.getLong(idCol);
        mAlarmIndex = c.getInt(alarmIndexCol);
        mHour = c.getInt(hourCol);
        mMinute = c.getInt(minuteCol);
        mRepeat = c.getInt(repeatCol);
        mSmartInterval = c.getInt(smartIntervalCol);
        // Enabled is stored as an integer, and any positive value counts as enabled.
        mEnabled = c.getInt(enabledCol) > 0;
        mDevID = c.getLong(devIDCol);
        calcSmartTime();
    }

    private SmartWakeUpAlarm(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Derives the start of the smart window by subtracting mSmartInterval minutes from the alarm
     * time on today's calendar. The result wraps across hours and midnight: 06:30 with 30 gives
     * 06:00, and 00:15 with 30 gives 23:45. Only hour and minute are kept, never the date.
     */
    private void calcSmartTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinute);
        cal.add(Calendar.MINUTE, mSmartInterval * -1);
        mSmartHour = cal.get(Calendar.HOUR_OF_DAY);
        mSmartMinute = cal.get(Calendar.MINUTE);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public int getSmartHour() {
        return mSmartHour;
    }

    public int getSmartMinute() {
        return mSmartMinute;
    }

    /**
     * Hour, minute and interval each feed calcSmartTime, so their setters recompute the smart
     * time. Enabled and repeat do not affect it.
     */
    public void setHour(int hour) {
        mHour = hour;
        calcSmartTime();
    }

    public void setMinute(int minute) {
        mMinute = minute;
        calcSmartTime();
    }

    public int getSmartInterval() {
        return mSmartInterval;
    }

    public void setSmartInterval(int smartInterval) {
        mSmartInterval = smartInterval;
        calcSmartTime();
    }

    public int getSmartIntervalTime() {
        return mSmartInterval;
    }

    public int getRepeat() {
        return mRepeat;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public int getAlarmIndex() {
        return mAlarmIndex;
    }

    /**
     * Get the id in the SmartWakeUpProvider.
     * @return the id
     */
    public long getID() {
        return mID;
    }

    public long getDeviceID() {
        return mDevID;
    }

    /**
     * Get a ContentValues representation of the alarm.
     * @return the ContentValues
     */
    public ContentValues getContentValues() {
        // _id and the smart time are left out. The id belongs to the provider row, and the smart
        // time is recomputed from hour, minute and interval whenever an alarm is built from a
        // cursor.
        ContentValues cv = new ContentValues();
        cv.put("smart_interval", mSmartInterval);
        cv.put("alarm_index", mAlarmIndex);
        cv.put("hour", mHour);
        cv.put("minute", mMinute);
        cv.put("enabled", mEnabled);
        cv.put("repeat", mRepeat);
        cv.put("device_id", mDevID);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly. The smart time travels inside
        // the parcel rather than being recomputed on the other side.
        dest.writeInt(mSmartHour);
        dest.writeInt(mSmartMinute);
        dest.writeInt(mHour);
        dest.writeInt(mMinute);
        dest.writeInt(mSmartInterval);
        dest.writeInt(mRepeat);
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeInt(mAlarmIndex);
        dest.writeLong(mID);
        dest.writeLong(mDevID);
    }

    /**
     * Read from a Parcel.
     * @param in the Parcel.
     */
    public void readFromParcel(Parcel in) {
        // Reads in the same order writeToParcel writes. Changing one without the other misassigns
        // every later field.
        mSmartHour = in.readInt();
        mSmartMinute = in.readInt();
        mHour = in.readInt();
        mMinute = in.readInt();
        mSmartInterval = in.readInt();
        mRepeat = in.readInt();
        mEnabled = in.readInt() > 0;
        mAlarmIndex = in.readInt();
        mID = in.readLong();
        mDevID = in.readLong();
    }

    /**
     * Creator for a SmartWakeUpAlarm.
     * @see android.os.Parcelable.Creator
     */
    public static final Parcelable.Creator<SmartWakeUpAlarm> CREATOR
            = new Parcelable.Creator<SmartWakeUpAlarm>() {
        @Override
        public SmartWakeUpAlarm[] newArray(int size) {
            return new SmartWakeUpAlarm[size];
        }



        @Override
        public SmartWakeUpAlarm createFromParcel(Parcel source) {
            return new SmartWakeUpAlarm(source);
        }
    };
}
