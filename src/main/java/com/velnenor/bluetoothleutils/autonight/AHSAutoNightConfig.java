package com.velnenor.bluetoothleutils.autonight;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.bluetoothleutils.Bitmasks;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;

import java.util.Calendar;

/**
 * Auto Night mode configuration
 */
public class AHSAutoNightConfig implements Parcelable {

    private int mOn;

    private int mNightHour;

    private int mNightMinute;

    private int mDayHour;

    private int mDayMinute;

    public static final int NIGHT_HOUR_OFFSET = 18;

    public static final int NIGHT_MINUTE_OFFSET = 12;

    public static final int DAY_HOUR_OFFSET = 6;

    public static final int ON_OFFSET = 24;

    /**
     * Constructor for linking possible external API
     * @param on Is Auto Night mode on
     * @param nightHour Hour when night mode begins
     * @param nightMinute Minute when night mode begins
     * @param dayHour Hour when day mode begins
     * @param dayMinute Minute when day mode begins
     */
    public AHSAutoNightConfig(boolean on, int nightHour, int nightMinute, int dayHour, int dayMinute) {
        // Hours are checked before the UTC conversion, so the stored fields are UTC values, not
        // the local times passed in.
        if (nightHour < 0 || nightHour > 23 || dayHour < 0 || dayHour > 23) {
            throw new IllegalArgumentException("Hour has the value range 0 - 23");
        }
        if (nightMinute < 0 || nightMinute > 59 || dayMinute < 0 || dayMinute > 59) {
            throw new IllegalArgumentException("Minute has the value range 0 - 59");
        }
        mOn = on ? 1 : 0;
        // The stored night and day times are whatever ProfileUtils.convertTimeToUTC returns, so
        // the getters report UTC hour and minute rather than the arguments.
        Calendar c = ProfileUtils.convertTimeToUTC(nightHour, nightMinute);
        mNightHour = c.get(Calendar.HOUR_OF_DAY);
        mNightMinute = c.get(Calendar.MINUTE);
        c = ProfileUtils.convertTimeToUTC(dayHour, dayMinute);
        mDayHour = c.get(Calendar.HOUR_OF_DAY);
        mDayMinute = c.get(Calendar.MINUTE);
    }

    /**
     * Set configuration from a binary format
     * @param binary Bitfield values from LSB
     * 6b day minute + 6b day hour + 6b night minute + 6b night hour + 1b on
     */
    public AHSAutoNightConfig(int binary) {
        // A negative int would set bit 31, which lies outside the 25-bit layout, so it is rejected
        // rather than masked.
        if (binary < 0) {
            throw new IllegalArgumentException("Binary format is not allowed to have a negative" +
                    " integer value");
        }
        // Each field is masked to 6 bits, so a decoded hour can be up to 63; isConfigValid is the
        // only range check on this path.
        mOn = (binary >> ON_OFFSET) & Bitmasks.ONE_BIT_BITMASK;
        mNightHour = (binary >> NIGHT_HOUR_OFFSET) & Bitmasks.SIX_BITS_BITMASK;
        mNightMinute = (binary >> NIGHT_MINUTE_OFFSET) & Bitmasks.SIX_BITS_BITMASK;
        mDayHour = (binary >> DAY_HOUR_OFFSET) & Bitmasks.SIX_BITS_BITMASK;
        mDayMinute = binary & Bitmasks.SIX_BITS_BITMASK;
    }

    private AHSAutoNightConfig(Parcel in) {
        readFromParcel(in);
    }

    public boolean isOn() {
        return mOn > 0;
    }

    public int getNightHour() {
        return mNightHour;
    }

    public int getNightMinute() {
        return mNightMinute;
    }

    public int getDayHour() {
        return mDayHour;
    }

    public int getDayMinute() {
        return mDayMinute;
    }

    /**
     * Get the int value of the configurations
     * @return Int value in the Profile specific format
     */
    public int getIntValue() {
        // Example: on, night 22:30, day 07:15 packs as 1<<24 | 22<<18 | 30<<12 | 7<<6 | 15 =
        // 0x015871CF.
        int result = mDayMinute;
        result |= (mDayHour << DAY_HOUR_OFFSET);
        result |= (mNightMinute << NIGHT_MINUTE_OFFSET);
        result |= (mNightHour << NIGHT_HOUR_OFFSET);
        result |= (mOn << ON_OFFSET);
        return result;
    }

    /**
     * Check if Auto Night mode configuration is valid
     * @return True if night and day hour and minute values are accepted. On is true by default
     */
    public boolean isConfigValid() {
        // All four fields are checked without returning early; mOn is not checked at all.
        boolean result = true;
        if (mDayHour < 0 || mDayHour > 23) {
            result = false;
        }
        if (mDayMinute < 0 || mDayMinute > 59) {
            result = false;
        }
        if (mNightHour < 0 || mNightHour > 23) {
            result = false;
        }
        if (mNightMinute < 0 || mNightMinute > 59) {
            result = false;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match readFromParcel exactly, since the parcel holds five unnamed
        // ints.
        out.writeInt(mOn);
        out.writeInt(mNightHour);
        out.writeInt(mNightMinute);
        out.writeInt(mDayHour);
        out.writeInt(mDayMinute);
    }

    public void readFromParcel(Parcel in) {
        mOn = in.readInt();
        mNightHour = in.readInt();
        mNightMinute = in.readInt();
        mDayHour = in.readInt();
        mDayMinute = in.readInt();
    }

    public static final Parcelable.Creator<AHSAutoNightConfig> CREATOR =
            new Parcelable.Creator<AHSAutoNightConfig>() {
        public AHSAutoNightConfig createFromParcel(Parcel in) {
            return new AHSAutoNightConfig(in);
        }

        public AHSAutoNightConfig[] newArray(int size) {
            return new AHSAutoNightConfig[size];
        }
    };
}
