package com.velnenor.bluetoothleutils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Class that represents the alarm configuration of the AHS.
 * <p/>
 * Takes the alarm on state, smart alarm state, alarm time and smart alarm interval as input
 */
public class AHSAlarmConfig implements Parcelable {

    /**
     * Builds instances through the private Parcel constructor, in the field order used by
     * writeToParcel.
     */
    public static final Creator<AHSAlarmConfig> CREATOR = new Creator<AHSAlarmConfig>() {

        @Override
        public AHSAlarmConfig[] newArray(int size) {
            return new AHSAlarmConfig[size];
        }

        @Override
        public AHSAlarmConfig createFromParcel(Parcel source) {
            return new AHSAlarmConfig(source);
        }

    };

    private int mOn;
    private int mSmartAlarm;
    private int mStartInterval;
    private int mStopInterval;

    /**
     * Constructor that takes the alarm settings as parameters
     *
     * @param on       whether the alarm is on
     * @param smart    whether the smart alarm is enabled
     * @param hour that the alarm is set
     * @param minute that the alarm is set
     * @param smartInterval the time interval for the smartAlarm
     */
    public AHSAlarmConfig(boolean on, boolean smart, int hour, int minute, int smartInterval) {
        // Flags are stored as 0 or 1 so they fit the single bits packed by getIntValue.
        mOn = on ? 1 : 0;
        mSmartAlarm = smart ? 1 : 0;

        Calendar calendar = Calendar.getInstance();


        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // An hour earlier than the current one moves the alarm to tomorrow; the same hour with an
        // earlier minute stays today.
        if(currentHour > hour) {
            //next day
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        //Convert to UTC time
        TimeZone localTZ = TimeZone.getDefault();
        // The offset is taken at the alarm instant, so a daylight saving change before the alarm
        // is accounted for.
        int localTimeOffset = localTZ.getOffset(calendar.getTimeInMillis());
        calendar.setTimeInMillis(calendar.getTimeInMillis() + (-1 * localTimeOffset));

        //Alarm time
        mStartInterval = timeToInterval(calendar);
        // Zero when smart alarm is off; otherwise the smart window ends at the alarm time.
        mStopInterval = 0;

        //SmartAlarm time
        if (smart) {
            mStopInterval = mStartInterval;
            // The window starts smartInterval minutes before the alarm, for example 07:30 with 20
            // gives start 710 and stop 730.
            calendar.add(Calendar.MINUTE, -1 * smartInterval);
            mStartInterval = timeToInterval(calendar);
        }
    }

    private AHSAlarmConfig(Parcel source) {
        readFromParcel(source);
    }


    /**
     * Get the int value of the bit structure that need to be sent to the AHS.
     *
     * @return the int representation
     */
    public int getIntValue() {
        // Layout is on at bit 25, smart at bit 24, start at bits 12 to 23 and stop at bits 0 to
        // 11. HHMM values up to 2359 fit in 12 bits.
        int val = mOn << 25;
        val |= (mSmartAlarm) << 24;
        val |= mStartInterval << 12;
        val |= mStopInterval;
        return val;
    }

    /**
     * Encodes UTC time as decimal HHMM, for example 6:05 becomes 605, not minutes since midnight.
     */
    private int timeToInterval(Calendar calendar) {
        return  calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOn);
        dest.writeInt(mSmartAlarm);
        dest.writeInt(mStartInterval);
        dest.writeInt(mStopInterval);
    }

    /**
     * Must read the fields in the same order writeToParcel writes them.
     */
    public void readFromParcel(Parcel source) {
        mOn = source.readInt();
        mSmartAlarm = source.readInt();
        mStartInterval = source.readInt();
        mStopInterval = source.readInt();
    }

    @Override
    public String toString() {
        StringBuilder printBuilder = new StringBuilder();
        printBuilder
                .append("Alarm On: ").append(mOn > 0).append("\n")
                .append("Smart: ").append(mSmartAlarm > 0).append("\n")
                .append("Start: ").append(mStartInterval).append("\n")
                .append("Stop: ").append(mStopInterval).append("\n");
        return printBuilder.toString();
    }


}
