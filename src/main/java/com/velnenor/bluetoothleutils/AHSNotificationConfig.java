package com.velnenor.bluetoothleutils;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.bluetoothleutils.profiles.ProfileUtils;

/**
 * Notification configuration of the AHS: how the band vibrates and lights its LEDs.
 */
public class AHSNotificationConfig implements Parcelable {

    /**
     * Builds instances through the private Parcel constructor, in the field order used by
     * writeToParcel.
     */
    public static final Creator<AHSNotificationConfig> CREATOR =
            new Creator<AHSNotificationConfig>() {

        @Override
        public AHSNotificationConfig[] newArray(int size) {
            return new AHSNotificationConfig[size];
        }

        @Override
        public AHSNotificationConfig createFromParcel(Parcel source) {
            return new AHSNotificationConfig(source);
        }

    };

    private int mVibration;
    /**
     * Packed words, not the config objects: the vibration's, then one per LED in the order given.
     */
    private int[] mLeds;

    /**
     * @param vibration the vibration
     * @param leds      the LEDs, in index order
     */
    public AHSNotificationConfig(AHSVibrationConfig vibration, AHSLedConfig[] leds) {
        // A null vibration, leds array or element throws NullPointerException; an empty leds array
        // is allowed.
        mVibration = vibration.getIntValue();
        mLeds = new int[leds.length];
        for (int i = 0; i < leds.length; i++) {
            mLeds[i] = leds[i].getIntValue();
        }
    }

    private AHSNotificationConfig(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Get the value of the notification characteristic.
     *
     * @return the vibration's int, then each LED's, each little-endian
     */
    public byte[] getBytes() {
        // One 4-byte word for the vibration plus one per LED: with 3 LEDs, 16 bytes, LED i at
        // offset 4 * (i + 1), so LED 0 at 4.
        byte[] bytes = new byte[4 * (1 + mLeds.length)];
        System.arraycopy(ProfileUtils.convertIntToByteArray(mVibration), 0, bytes, 0, 4);
        for (int i = 0; i < mLeds.length; i++) {
            System.arraycopy(ProfileUtils.convertIntToByteArray(mLeds[i]), 0, bytes, 4 * (i + 1),
                    4);
        }
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVibration);
        // The array is written with its length, which createIntArray reads back.
        dest.writeIntArray(mLeds);
    }

    /**
     * Must read the fields in the same order writeToParcel writes them.
     */
    public void readFromParcel(Parcel source) {
        mVibration = source.readInt();
        mLeds = source.createIntArray();
    }
}
