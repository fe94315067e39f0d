package com.velnenor.bluetoothleutils.smartalarm;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.bluetoothleutils.Bitmasks;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;

import java.util.Calendar;

/**
 * One alarm packed in a single int. Bits 25-28 hold the index, bit 24 on/off, bits 20-23 the smart
 * interval, bits 14-19 the hour, bits 8-13 the minute and bits 0-7 the repeat days.
 */
public class SmartAlarm implements Parcelable {

    public static final int INDEX_OFFSET = 25;
    public static final int ON_OFFSET = 24;
    public static final int SMART_INTERVAL_OFFSET = 20;
    public static final int HOUR_OFFSET = 14;
    public static final int MINUTE_OFFSET = 8;

    /**
     * Every field bit except the on/off bit at ON_OFFSET.
     */
    public static final int EXCLUDE_ON_OFF_BITMASK = 0x1EFFFFFF;

    private int mIndex;
    private int mOn;
    private int mSmartInterval;
    private int mHour;
    private int mMinute;
    private int mRepeat;

    public static final Parcelable.Creator<SmartAlarm> CREATOR =
            new Parcelable.Creator<SmartAlarm>() {
        public SmartAlarm createFromParcel(Parcel in) {
            return new SmartAlarm(in);
        }

        public SmartAlarm[] newArray(int size) {
            return new SmartAlarm[size];
        }
    };

    /**
     * Create a Smart Alarm from its elements. The time and the repeat pattern are converted
     * to UTC.
     *
     * @param index
     *          an index between 0-15
     * @param alarmOn
     *          wake-up on/ off state
     * @param smartInterval
     *          0-15 minutes point out how far into the past sleep data is analyzed
     * @param hour
     *          the hour when the alarm shall be active
     * @param minute
     *          the minute when the alarm shall be active
     * @param repeatPattern
     *          the day(s) when on. For instance the value 31 (0001 1111) would mean that the alarm
     *          is activated every weekday. For day to bit mapping: see byte stream documentation.
     */
    public SmartAlarm(int index, boolean alarmOn, int smartInterval, int hour, int minute, int repeatPattern) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour has the value range 0 - 23");
        }
        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Minute has the value range 0 - 59");
        }
        if (index < 0 || index > 15) {
            throw new IllegalArgumentException("Index has the value range 0 - 15");
        }
        if (smartInterval < 0 || smartInterval > 15) {
            throw new IllegalArgumentException("Smart interval has the value range 0 - 15");
        }
        mIndex = index;
        mOn = alarmOn ? 1 : 0;
        mSmartInterval = smartInterval;
        Calendar cal = ProfileUtils.convertTimeToUTC(hour, minute);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);
        // The offset is counted in whole minutes (60000 per minute), so a half or quarter hour in
        // the offset moves the day as well.
        int offset = ProfileUtils.getOffsetToUTC();
        // This is the time of day in minutes moved by the offset without wrapping. It drops below
        // 0 or reaches 24 hours when the converted time falls on the previous or next day.
        int utcMinutes = hour * 60 + minute - offset / 60000;
        // Shift the weekday bits when the UTC conversion moves the alarm to another day
        if (utcMinutes < 0) {
            // Rotate the 7 day bits right by one, with Sunday (bit 0) wrapping to Saturday (bit
            // 6). For example, 0000011 (Sun, Mon) becomes 1000001 (Sat, Sun).
            mRepeat = ((repeatPattern & 0x1) << 6) | (repeatPattern >> 1);
        } else if (utcMinutes >= 24 * 60) {
            // Rotate the 7 day bits left by one, with Saturday (bit 6) wrapping to Sunday (bit 0).
            // "&" binds before "|", so only the shifted pattern is cut to 7 bits.
            mRepeat = ((repeatPattern >> 6) & 0x1) | (repeatPattern << 1) & 127;
        } else {
            mRepeat = repeatPattern;
        }
    }

    /**
     * Unpack the elements of a Smart Alarm from a single int.
     *
     * @param binary
     *          an int packaged in the Smart Alarm binary format.
     */
    public SmartAlarm(int binary) {
        // Bit 31 is outside the format, and a negative value would also spread sign bits through
        // the shifts.
        if (binary < 0) {
            throw new IllegalArgumentException("Binary format is not allowed to have a "
                    + "negative integer value");
        }
        // No range checks are done here. Every field is limited only by its mask, so an hour can
        // reach 63 and a minute 63.
        mIndex = (binary >> INDEX_OFFSET) & Bitmasks.FOUR_BITS_BITMASK;
        mOn = (binary >> ON_OFFSET) & Bitmasks.ONE_BIT_BITMASK;
        mSmartInterval = (binary >> SMART_INTERVAL_OFFSET) & Bitmasks.FOUR_BITS_BITMASK;
        mHour = (binary >> HOUR_OFFSET) & Bitmasks.SIX_BITS_BITMASK;
        mMinute = (binary >> MINUTE_OFFSET) & Bitmasks.SIX_BITS_BITMASK;
        // The mask keeps all 8 low bits, so bit 7 is carried over even though only 7 days are
        // used.
        mRepeat = binary & Bitmasks.EIGHT_BITS_BITMASK;
    }

    private SmartAlarm(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @return true if alarm is on. Smart Alarms are of the format On-UseSmart, On-NotSmart,
     *          Off-UseSmart and Off-NotSmart and therefore wake-up is on as long as this property
     *          is true, regardless of if useSmart is enabled.
     */
    public boolean isOn() {
        return mOn > 0;
    }

    /**
     * @return an identifier value, uniquely identifying the actual alarm, thus allowing to change
     *         the alarm.
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * @return the time window in minutes, which defines the time where the Smart Alarm should start
     *         its detection of optimal sleep
     */
    public int getSmartInterval() {
        return mSmartInterval;
    }

    /**
     * @return the hour of the day where the alarm shall occur. Has the range 0 - 23.
     */
    public int getHour() {
        return mHour;
    }

    /**
     * @return the minute in 1 step resolution. Has the range 0 - 59.
     */
    public int getMinute() {
        return mMinute;
    }

    /**
     * @return bitmask defining on which week day the alarm shall be activated. For higher byte
     *         significance, the following format applies: MSb | Sat | Fri | Thu | Wed | Tue |
     *         Mon | Sun | LSb
     */
    public int getRepeat() {
        return mRepeat;
    }

    /**
     * Used to retain the custom integer format of the Smart Alarm. No packaging or un-packaging is
     * needed in order to write it to a characteristic.
     */
    public int getIntValue() {
        // Fields are OR-ed without masking. Values outside their ranges, for example from a
        // Parcel, would spill into neighbouring fields.
        return (mIndex << INDEX_OFFSET) | (mOn << ON_OFFSET) | (mSmartInterval << SMART_INTERVAL_OFFSET)
                | (mHour << HOUR_OFFSET) | (mMinute << MINUTE_OFFSET) | mRepeat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly.
        dest.writeInt(mIndex);
        dest.writeInt(mOn);
        dest.writeInt(mSmartInterval);
        dest.writeInt(mHour);
        dest.writeInt(mMinute);
        dest.writeInt(mRepeat);
    }

    public void readFromParcel(Parcel in) {
        mIndex = in.readInt();
        mOn = in.readInt();
        mSmartInterval = in.readInt();
        mHour = in.readInt();
        mMinute = in.readInt();
        mRepeat = in.readInt();
    }

}
