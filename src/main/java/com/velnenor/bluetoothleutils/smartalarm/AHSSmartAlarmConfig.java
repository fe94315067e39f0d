package com.velnenor.bluetoothleutils.smartalarm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds an ordered list of Smart Alarms. Both public constructors reject null and empty input, so
 * a configuration built by them always has at least one alarm; the Parcel constructor does no such
 * check.
 */
public class AHSSmartAlarmConfig implements Parcelable{

    private ArrayList<SmartAlarm> mSmartAlarms = new ArrayList<SmartAlarm>();

    public static final Parcelable.Creator<AHSSmartAlarmConfig> CREATOR = new Parcelable.Creator<AHSSmartAlarmConfig>() {
        public AHSSmartAlarmConfig createFromParcel(Parcel in) {
            return new AHSSmartAlarmConfig(in);
        }

        public AHSSmartAlarmConfig[] newArray(int size) {
            return new AHSSmartAlarmConfig[size];
        }
    };

    private AHSSmartAlarmConfig(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructor used for creating the Smart Alarm configuration
     *
     * @param binaryArray
     *          a non-empty int array of integers each representing a Smart Alarm
     *
     */
    public AHSSmartAlarmConfig(int[] binaryArray) {
        if (binaryArray == null) {
            throw new NullPointerException("binaryArray[] is not allowed to be null");
        } else if (binaryArray.length == 0) {
            throw new IllegalArgumentException("binaryArray[] has to contain at least one alarm");
        }
        // Each int is unpacked independently, in input order; duplicate indexes are kept as
        // separate entries.
        for (int alarm : binaryArray) {
            mSmartAlarms.add(new SmartAlarm(alarm));
        }
    }

    /**
     * Constructor used for creating the Smart Alarm configuration
     *
     * @param smartAlarms
     *          an array of at least one SmartAlarm object
     */
    public AHSSmartAlarmConfig(SmartAlarm[] smartAlarms) {
        if (smartAlarms == null) {
            throw new NullPointerException("SmartAlarm[] is not allowed to be null");
        } else if (smartAlarms.length == 0) {
            throw new IllegalArgumentException("SmartAlarm[] has to contain at least one alarm");
        }
        // The SmartAlarm objects are shared with the caller's array, not copied.
        mSmartAlarms.addAll(Arrays.asList(smartAlarms));
    }

    /**
     * @return an array of the configured Smart Alarms
     */
    public SmartAlarm[] getSmartAlarms() {
        return mSmartAlarms.toArray(new SmartAlarm[mSmartAlarms.size()]);
    }

    /**
     * @return a sparse array of up to 16 Smart Alarms
     */
    public SparseArray<SmartAlarm> getSparseSmartAlarm() {
        // Keyed by alarm index. An alarm whose packed value is 0 is left out. If two alarms share
        // an index, the later one in the list replaces the earlier.
        SparseArray<SmartAlarm> array = new SparseArray<SmartAlarm>();
        for (SmartAlarm alarm : mSmartAlarms) {
            if (alarm.getIntValue() > 0) {
                array.put(alarm.getIndex(), alarm);
            }
        }
        return array;
    }

    /**
     * @return true if any of the configured Smart Alarms are enabled
     */
    public boolean isAnyAlarmEnabled() {
        for (SmartAlarm alarm : mSmartAlarms) {
            if (alarm.isOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return an int array of the Smart Alarms packaged according to a custom format
     */
    public int[] getIntArray() {
        // Same order and length as the list, so the array round-trips through the int[]
        // constructor.
        int[] alarms = new int[mSmartAlarms.size()];
        for (int i = 0; i < mSmartAlarms.size(); i++) {
            alarms[i] = mSmartAlarms.get(i).getIntValue();
        }
        return alarms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mSmartAlarms);
    }

    /**
     * Appends to the current list rather than replacing it. Any alarms already held stay in front
     * of the ones read.
     */
    public void readFromParcel(Parcel in) {
        in.readList(mSmartAlarms, SmartAlarm.class.getClassLoader());
    }

}
