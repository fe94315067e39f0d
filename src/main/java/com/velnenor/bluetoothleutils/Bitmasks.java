package com.velnenor.bluetoothleutils;

/**
 * Class that holds common Bitmask constants
 */
public final class Bitmasks {

    /**
     * Hex bitmask of value 0x01
     */
    public static final int ONE_BIT_BITMASK = 0x01;

    /**
     * Hex bitmask of value 0x0F
     */
    public static final int FOUR_BITS_BITMASK = 0x0F;

    /**
     * Hex bitmask of value 0x3F
     */
    public static final int SIX_BITS_BITMASK = 0x3F;

    /**
     * Hex bitmask of value 0xFF
     */
    public static final int EIGHT_BITS_BITMASK = 0xFF;

    /**
     * Private so the constants-only class is never instantiated.
     */
    private Bitmasks() {
    }
}
