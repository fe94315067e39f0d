package com.velnenor.bluetoothleutils;

/**
 * Vibration part of a notification configuration of the AHS.
 */
public class AHSVibrationConfig {

    /**
     * Bit 31 is the sign bit, so any config with on set is a negative int.
     */
    public static final int ON_OFFSET = 31;

    public static final int REPEAT_OFFSET = 30;

    public static final int REPEAT_COUNT_OFFSET = 24;

    public static final int ON_TIME_OFFSET = 12;

    private static final int TWELVE_BITS_BITMASK = 0xFFF;

    private final int mOn;
    private final int mRepeat;
    private final int mRepeatCount;
    private final int mOnTime;
    private final int mOffTime;

    /**
     * @param on          whether the band vibrates
     * @param repeat      whether the vibration repeats
     * @param repeatCount how many times it repeats, 0..0x3F
     * @param onTime      vibration time, 0..0xFFF
     * @param offTime     pause between vibrations, 0..0xFFF
     */
    public AHSVibrationConfig(boolean on, boolean repeat, int repeatCount, int onTime,
            int offTime) {
        mOn = on ? 1 : 0;
        mRepeat = repeat ? 1 : 0;
        mRepeatCount = repeatCount;
        mOnTime = onTime;
        mOffTime = offTime;
    }

    /**
     * Get the int value of the configuration
     * @return Bitfield values from LSB: 12b off time + 12b on time + 6b repeat count + 1b repeat
     * + 1b on
     */
    public int getIntValue() {
        // Example: on, repeat, count 3, on time 0x100, off time 0x080 gives 0x80000000 |
        // 0x40000000 | 0x03000000 | 0x00100000 | 0x080 = 0xC3100080. The 0xFFF mask drops higher
        // bits, so an on time of 0x1000 becomes 0.
        int result = mOffTime & TWELVE_BITS_BITMASK;
        result |= (mOnTime & TWELVE_BITS_BITMASK) << ON_TIME_OFFSET;
        result |= (mRepeatCount & Bitmasks.SIX_BITS_BITMASK) << REPEAT_COUNT_OFFSET;
        result |= (mRepeat & Bitmasks.ONE_BIT_BITMASK) << REPEAT_OFFSET;
        result |= (mOn & Bitmasks.ONE_BIT_BITMASK) << ON_OFFSET;
        return result;
    }
}
