/*
 * Shared Bluetooth LE UUID constants: the standard base UUID suffix, and the full UUIDs of the
 * GATT descriptors, each built by joining an eight-digit identifier to that suffix. The UUIDs are
 * parsed once, when the nested interface is initialised, and UUID.fromString would throw if a
 * joined string were malformed.
 */
package com.velnenor.bluetoothleutils;

import java.util.UUID;

/**
 * Bluetooth LE constants
 */
public interface BLEConstants {

    /**
     * String that represents the bluetooth base UUID suffix.
     * A full UUID is built by prefixing it with the 8 digit identifier:
     * -----------------------------
     * xxxxxxxx - Identifier
     * -0000-1000-8000-00805F9B34FB   -- bluetooth base UUID
     * -----------------------------
     */
    public static final String BLUETOOTH_BASE_UUID_STRING = "-0000-1000-8000-00805F9B34FB";


    /**
     * Interface that provides the descriptor UUIDs
     */
    public static interface Descriptors {

        /**
         * Each identifier has the form 0000xxxx, so the 16-bit descriptor number fills the low
         * half of the first field; for example, 00002902 plus the suffix gives
         * 00002902-0000-1000-8000-00805F9B34FB.
         */
        public static final UUID
                CHARACTERISTIC_EXTENDED_PROPERTIES =
                UUID.fromString("00002900" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                CHARACTERISTIC_USER_DESCRIPTION =
                UUID.fromString("00002901" + BLUETOOTH_BASE_UUID_STRING);
        /**
         * This is the descriptor a client writes to turn notifications or indications on for a
         * characteristic.
         */
        public static final UUID
                CLIENT_CHARACTERISTIC_CONFIGURATION =
                UUID.fromString("00002902" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                SERVER_CHARACTERISTIC_CONFIGURATION =
                UUID.fromString("00002903" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                CHARACTERISTIC_PRESENTATION_FORMAT =
                UUID.fromString("00002904" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                CHARACTERISTIC_AGGREGATE_FORMAT =
                UUID.fromString("00002905" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                VALID_RANGE =
                UUID.fromString("00002906" + BLUETOOTH_BASE_UUID_STRING);
        public static final UUID
                EXTERNAL_REPORT_REFERENCE =
                UUID.fromString("00002907" + BLUETOOTH_BASE_UUID_STRING);
        /**
         * The identifiers run in sequence from 2900 to 2908 hex.
         */
        public static final UUID
                REPORT_REFERENCE =
                UUID.fromString("00002908" + BLUETOOTH_BASE_UUID_STRING);


    }
}
