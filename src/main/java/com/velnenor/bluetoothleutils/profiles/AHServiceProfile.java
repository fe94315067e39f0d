/*
 * Declares the UUIDs and value codes of an accessory host GATT service, plus static helpers that
 * look up its characteristics and translate between their raw bytes and the library's model
 * objects. Getters return service.getCharacteristic for one UUID. Read methods decode the cached
 * value after a GATT read, mostly as little-endian UINT8 or UINT32 at offset 0, and split packed
 * words into bit fields for events, accelerometer samples, auto night mode and smart alarms. Set
 * methods encode a value into the characteristic and return that same object for chaining, or null
 * when setValue rejects the write, so callers must check for null before sending. The only state
 * is the static name map.
 */
package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velnenor.bluetoothleutils.AHSAlarmConfig;
import com.velnenor.bluetoothleutils.AHSEvent;
import com.velnenor.bluetoothleutils.AHSLog;
import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.autonight.AHSAutoNightConfig;
import com.velnenor.bluetoothleutils.smartalarm.AHSSmartAlarmConfig;
import com.velnenor.bluetoothleutils.smartalarm.SmartAlarm;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Hardware and values for the Accessory Host Service
 */
@SuppressWarnings("unused")
public class AHServiceProfile {

    /**
     * Each UUID below differs from the others only in the eight-hex-digit prefix placed before
     * this shared suffix.
     */
    private static final String AHS_BASE_UUID_STRING = "-37cb-11e3-8682-0002a5d5c51b";
    /**
     * An event word packs the type code in its top byte and the type-specific value in its low 24
     * bits; readEvent splits the word with these masks and the shift.
     */
    private static final int EVENT_TYPE_CODE_MASK = 0xFF000000;
    private static final int EVENT_TYPE_CODE_SHIFT = 24;
    private static final int EVENT_VALUE_MASK = 0x00FFFFFF;

    /**
     * Each smart alarm occupies four bytes of the characteristic value; this is both the divisor
     * for the alarm count and the offset stride in readSmartAlarms and setSmartAlarms.
     */
    public static final int SMART_ALARM_BYTE_SIZE = 4;

    public static final long MILLIS_TO_2013 = 1356998400000L;

    /**
     * Codes carried in the top byte of an event word; for example the word 0x01000000 gives code 1
     * (BUTTON) with value 0.
     */
    public interface EVENT_TYPE_CODE {
        static final int TAP = 0;
        static final int BUTTON = 1;
        static final int LIFE_BOOKMARK = 2;
        static final int MODE_SWITCH = 3;
        static final int HARDWARE_EVENT = 4;
        static final int UPDATE_TIME = 5;
    }

    public interface BUTTON_EVENT_TYPE {
        static final int PRESS = 0;
    }

    public interface HARDWARE_EVENT_TYPE {
        static final int LOW_MEMORY = 1;
        static final int LOW_BATTERY = 2;
    }

    public interface LIFE_BOOKMARK_EVENT_TYPE {
        static final int TIMESTAMP_ONLY = 0;
    }

    public interface TAP_EVENT_TYPE {
        static final int SINGLE = 0;
        static final int DOUBLE = 1;
        static final int TRIPLE = 2;
    }

    public interface ACCESSORY_MODE {
        static final int DAY = 0;
        static final int NIGHT = 1;
        static final int MEDIA = 2;
        static final int FIRMWARE_UPDATE = 3;
    }

    public interface UPDATE_TIME_EVENT_TYPE {
        int SEND_CURRENT_TIME = 0;
    }

    public interface CONTROL_POINT_COMMAND {
        /**
         * 255 is the largest value that the single unsigned byte written by
         * setAHSControlPointValue can carry.
         */
        static final int FACTORY_RESET = 255;
    }

    // AHServiceProfile
    public static final UUID ADVANCED_ACCESSORY_HOST_SERVICE_UUID =
            UUID.fromString("00000200" + AHS_BASE_UUID_STRING);

    public static final UUID PROTOCOL_VERSION_UUID =
            UUID.fromString("00000201" + AHS_BASE_UUID_STRING);

    public static final UUID MODE_UUID =
            UUID.fromString("00000202" + AHS_BASE_UUID_STRING);

    public static final UUID DATA_UUID =
            UUID.fromString("00000203" + AHS_BASE_UUID_STRING);

    public static final UUID NOTIFICATION_UUID =
            UUID.fromString("00000204" + AHS_BASE_UUID_STRING);

    public static final UUID USER_TARGET_UUID =
            UUID.fromString("00000205" + AHS_BASE_UUID_STRING);

    public static final UUID ALARM_UUID =
            UUID.fromString("00000206" + AHS_BASE_UUID_STRING);

    public static final UUID ACCELEROMETER_DATA_UUID =
            UUID.fromString("00000207" + AHS_BASE_UUID_STRING);

    public static final UUID CURRENT_TIME_UUID =
            UUID.fromString("00000208" + AHS_BASE_UUID_STRING);

    public static final UUID EVENT_UUID =
            UUID.fromString("00000209" + AHS_BASE_UUID_STRING);

    public static final UUID AHS_CONTROL_POINT_UUID =
            UUID.fromString("00000210" + AHS_BASE_UUID_STRING);

    public static final UUID DEBUG_UUID =
            UUID.fromString("00000211" + AHS_BASE_UUID_STRING);

    public static final UUID AHS_AUTO_NIGHT_MODE_UUID =
            UUID.fromString("00000212" + AHS_BASE_UUID_STRING);

    /**
     * Unlike the other UUID constants, AHS_AUTO_NIGHT_MODE_UUID gets no entry in the static block,
     * so looking it up returns null.
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(ADVANCED_ACCESSORY_HOST_SERVICE_UUID, "Advanced Accessory Host Service");
        sUUIDNameMap.put(PROTOCOL_VERSION_UUID, "Protocol Version");
        sUUIDNameMap.put(MODE_UUID, "Mode");
        sUUIDNameMap.put(DATA_UUID, "Data");
        sUUIDNameMap.put(NOTIFICATION_UUID, "Notification");
        sUUIDNameMap.put(USER_TARGET_UUID, "User Target");
        sUUIDNameMap.put(ALARM_UUID, "Alarm");
        sUUIDNameMap.put(ACCELEROMETER_DATA_UUID, "Accelerometer Data");
        sUUIDNameMap.put(CURRENT_TIME_UUID, "Current Time");
        sUUIDNameMap.put(EVENT_UUID, "Event");
        sUUIDNameMap.put(AHS_CONTROL_POINT_UUID, "AHS Control Point");
        sUUIDNameMap.put(DEBUG_UUID, "Debug");
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    public static BluetoothGattCharacteristic getProtocolVersionChara(
            BluetoothGattService service) {
        return service.getCharacteristic(PROTOCOL_VERSION_UUID);
    }

    public static int readProtocolVersion(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    /**
     * Bytes 0 to 3 hold the uptime as little-endian UINT32, and any bytes after them hold a UTF-8
     * message. A null value, or one shorter than four bytes, yields null, and exactly four bytes
     * yields a log whose message is null. For example, a 7-byte value gives the uptime plus a
     * message decoded from bytes 4 to 6.
     */
    public static AHSLog readLog(BluetoothGattCharacteristic chara) {
        byte[] charData = chara.getValue();
        AHSLog log = null;
        if (charData != null && charData.length >= 4) {
            String message = null;
            int uptime = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            if (charData.length > 4) {
                byte[] messageBytes = Arrays.copyOfRange(charData, 4, charData.length);
                message = new String(messageBytes, Charset.forName("UTF-8"));
            }
            log = new AHSLog(message, uptime);
        }
        return log;
    }

    public static int readUptime(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    }

    public static BluetoothGattCharacteristic getModeChara(BluetoothGattService service) {
        return service.getCharacteristic(MODE_UUID);
    }

    public static int readMode(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    /**
     * Writes the mode as one unsigned byte at offset 0; a false return from setValue becomes null
     * so the caller can tell that the write was rejected.
     */
    public static BluetoothGattCharacteristic setModeCharaValue(BluetoothGattCharacteristic chara,
            int mode) {
        if (!chara.setValue(mode, BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getDataChara(BluetoothGattService service) {
        return service.getCharacteristic(DATA_UUID);
    }

    public static BluetoothGattCharacteristic getNotificationChara(BluetoothGattService service) {
        return service.getCharacteristic(NOTIFICATION_UUID);
    }

    public static BluetoothGattCharacteristic setNotificationCharaValue(
            BluetoothGattCharacteristic chara, AHSNotificationConfig notificationConfig) {
        // A null config short-circuits to null before setValue, so getBytes is never called on it.
        if (notificationConfig == null || !chara.setValue(notificationConfig.getBytes())) {
            return null;
        }
        return chara;
    }

    /**
     * When the value is longer than four bytes, a UINT32 uptime comes first and the event word
     * sits at offset 4; otherwise the event word is read from offset 0 and uptime stays 0. At
     * least four bytes must follow the chosen index for getIntValue to return a number.
     */
    public static AHSEvent readEvent(BluetoothGattCharacteristic chara) {
        int uptime = 0;
        int dataIndex = 0;
        if (chara.getValue().length > 4) {
            uptime = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            // Get next int from key 4 on
            dataIndex = 4;
        }
        int intValues = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, dataIndex);
        // Example: the word 0x02000005 gives code 2 (LIFE_BOOKMARK) after masking and shifting by
        // 24, and value 5 from the low 24 bits.
        int eventTypeCode= (intValues & EVENT_TYPE_CODE_MASK) >> EVENT_TYPE_CODE_SHIFT;
        int eventTypeValue = intValues & EVENT_VALUE_MASK;
        return new AHSEvent(eventTypeCode, eventTypeValue, uptime);
    }

    public static int readAHSControlPoint(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public static BluetoothGattCharacteristic setAHSControlPointValue(
            BluetoothGattCharacteristic chara, int command) {
        // The command is written as one unsigned byte at offset 0, and a rejected write returns
        // null.
        if (!chara.setValue(command, BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getUserTargetChara(BluetoothGattService service) {
        return service.getCharacteristic(USER_TARGET_UUID);
    }

    public static BluetoothGattCharacteristic setUserTarget(BluetoothGattCharacteristic chara,
            int userTarget) {
        // The target is written as a four-byte UINT32 at offset 0.
        if (!chara.setValue(userTarget, BluetoothGattCharacteristic.FORMAT_UINT32, 0)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getAlarmChara(BluetoothGattService service) {
        return service.getCharacteristic(ALARM_UUID);
    }

    public static BluetoothGattCharacteristic setAlarm(BluetoothGattCharacteristic chara,
            AHSAlarmConfig alarmConfig) {
        // The packed int from the alarm config is written as UINT32 at offset 0; alarmConfig is
        // dereferenced with no null check.
        if (!chara.setValue(alarmConfig.getIntValue(), BluetoothGattCharacteristic.FORMAT_UINT32,
                0)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getAccDataChara(BluetoothGattService service) {
        return service.getCharacteristic(ACCELEROMETER_DATA_UUID);
    }

    /**
     * The 32-bit word holds three 10-bit axes: X in bits 20 to 29, Y in bits 10 to 19 and Z in
     * bits 0 to 9, each from 0 to 1023, and the top two bits are dropped. For example, 0x00100401
     * yields X = 1, Y = 1 and Z = 1.
     */
    public static int[] readAccData(BluetoothGattCharacteristic chara) {
        int accData = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        int accX = (accData & 0x3FF00000) >> 20;
        int accY = (accData & 0x000FFC00) >> 10;
        int accZ = accData & 0x000003FF;
        return new int[]{accX, accY, accZ};
    }

    public static BluetoothGattCharacteristic getCurrentTimeChara(BluetoothGattService service) {
        return service.getCharacteristic(CURRENT_TIME_UUID);
    }

    public static int readCurrentTime(BluetoothGattCharacteristic chara) {
        return chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    }

    public static BluetoothGattCharacteristic setCurrentTimeValue(
            BluetoothGattCharacteristic chara) {
        // Writes the value returned by ProfileUtils.getCurrentAHSTime as a UINT32 at offset 0.
        if (!chara.setValue(ProfileUtils.getCurrentAHSTime(),
                BluetoothGattCharacteristic.FORMAT_UINT32, 0)) {
            return null;
        }
        return chara;
    }

    public static AHSAutoNightConfig readAutoNightMode(BluetoothGattCharacteristic chara) {
        // Masking to the low 25 bits keeps the 24 bits of time fields plus the on bit at bit 24
        // and clears the sign bit, so the AHSAutoNightConfig(int) constructor, which rejects
        // negative input, never throws here.
        int autoNightBinaryValue =
                0x01FFFFFF & chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        return new AHSAutoNightConfig(autoNightBinaryValue);
    }

    public static BluetoothGattCharacteristic setAutoNightModeValue(
            BluetoothGattCharacteristic chara, AHSAutoNightConfig autoNightConfig) {
        // getIntValue packs the stored fields as they are; a config built with the boolean
        // constructor already holds times converted by ProfileUtils.convertTimeToUTC, so no
        // conversion happens here.
        if (!chara.setValue(autoNightConfig.getIntValue(),
                BluetoothGattCharacteristic.FORMAT_UINT32, 0)) {
            return null;
        }
        return chara;
    }

    public static AHSSmartAlarmConfig readSmartAlarms(BluetoothGattCharacteristic characteristic) {
        AHSSmartAlarmConfig ahsConfig;

        if (characteristic.getValue() != null) {
            // Integer division drops trailing bytes that do not fill a whole alarm: a 9-byte value
            // gives two alarms read from offsets 0 and 4, and an empty array gives a config with
            // no alarms.
            int amountOfAlarms = characteristic.getValue().length / SMART_ALARM_BYTE_SIZE;
            SmartAlarm[] smartAlarms = new SmartAlarm[amountOfAlarms];
            for (int i = 0; i < amountOfAlarms; i++) {
                int intValue = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT32,
                        SMART_ALARM_BYTE_SIZE * i);
                // Ignore the first three MSB bits
                intValue = 0x1FFFFFFF & intValue;
                smartAlarms[i] = new SmartAlarm(intValue);
            }
            ahsConfig = new AHSSmartAlarmConfig(smartAlarms);
        } else {
            // With no cached value, the result still holds one alarm built from 0, never an empty
            // config.
            ahsConfig = new AHSSmartAlarmConfig(new SmartAlarm[] { new SmartAlarm(0) });
        }

        return ahsConfig;
    }

    public static BluetoothGattCharacteristic setSmartAlarms(
            BluetoothGattCharacteristic characteristic, AHSSmartAlarmConfig ahsSmartAlarmConfig) {
        int[] intArray = ahsSmartAlarmConfig.getIntArray();
        // Allocate byte array for pushing to the device
        characteristic.setValue(new byte[intArray.length * SMART_ALARM_BYTE_SIZE]);
        // The zero-filled buffer set just before this loop is needed because each UINT32 write
        // lands at offset 4 * i inside the existing value. For example, three alarms give a
        // 12-byte buffer written at offsets 0, 4 and 8. The first failed write sets the result to
        // null and stops the loop, while earlier slots stay written.
        for (int i = 0; i < intArray.length; i++) {
            if (!characteristic.setValue(intArray[i],
                    BluetoothGattCharacteristic.FORMAT_UINT32, SMART_ALARM_BYTE_SIZE * i)) {
                characteristic = null;
                break;
            }
        }
        // With an empty int array the loop does not run, and the characteristic is returned
        // holding a zero-length value.
        return characteristic;
    }
}
