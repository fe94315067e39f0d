package com.velnenor.bluetoothleutils;

/**
 * One LED's part of a notification configuration of the AHS.
 */
public class AHSLedConfig {

    /**
     * Each field starts where the one below it ends (6 + 6 + 8 + 4 bits); changing one offset
     * shifts the layout.
     */
    public static final int ON_OFFSET = 25;

    public static final int REPEAT_OFFSET = 24;

    public static final int LED_OFFSET = 20;

    public static final int RESERVED_OFFSET = 12;

    public static final int ON_TIME_OFFSET = 6;

    private final int mOn;
    private final int mRepeat;
    private final int mLed;
    private final int mOnTime;
    private final int mOffTime;
    private final int mReserved;

    /**
     * @param on       whether the LED lights
     * @param repeat   whether the blinking repeats
     * @param led      the LED's index, 0..2
     * @param onTime   lit time, 0..0x3F
     * @param offTime  dark time, 0..0x3F
     * @param reserved a field the band reserves; 0 in every caller
     */
    public AHSLedConfig(boolean on, boolean repeat, int led, int onTime, int offTime,
            int reserved) {
        mOn = on ? 1 : 0;
        mRepeat = repeat ? 1 : 0;
        mLed = led;
        mOnTime = onTime;
        mOffTime = offTime;
        mReserved = reserved;
    }

    /**
     * Get the int value of the configuration
     * @return Bitfield values from LSB: 6b off time + 6b on time + 8b reserved + 4b led + 1b
     * repeat + 1b on
     */
    public int getIntValue() {
        // Example: on, no repeat, LED 2, on time 0x10, off time 0x08 gives 0x02000000 | 0x00200000
        // | 0x400 | 0x08 = 0x02200408. Bits 26 to 31 stay 0.
        int result = mOffTime & Bitmasks.SIX_BITS_BITMASK;
        result |= (mOnTime & Bitmasks.SIX_BITS_BITMASK) << ON_TIME_OFFSET;
        result |= (mReserved & Bitmasks.EIGHT_BITS_BITMASK) << RESERVED_OFFSET;
        result |= (mLed & Bitmasks.FOUR_BITS_BITMASK) << LED_OFFSET;
        result |= (mRepeat & Bitmasks.ONE_BIT_BITMASK) << REPEAT_OFFSET;
        result |= (mOn & Bitmasks.ONE_BIT_BITMASK) << ON_OFFSET;
        return result;
    }
}
