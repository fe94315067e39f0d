package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Current time service SPEC values
 */
@SuppressWarnings("unused")
public class CurrentTimeProfile {

    /**
     * The day-of-week field here uses 1 for Monday through 7 for Sunday, so Sunday is 7, not 0.
     */
    private static final int SUNDAY = 7;

    public static final UUID CURRENT_TIME_SERVICE_UUID =
            UUID.fromString("00001805-0000-1000-8000-00805F9B34FB");

    public static final UUID CURRENT_TIME_UUID =
            UUID.fromString("00002A2B-0000-1000-8000-00805F9B34FB");

    public static final UUID LOCAL_TIME_INFORMATION_UUID =
            UUID.fromString("00002A0F-0000-1000-8000-00805F9B34FB");

    public static final UUID REFERENCE_TIME_INFORMATION_UUID =
            UUID.fromString("00002A14-0000-1000-8000-00805F9B34FB");

    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        sUUIDNameMap.put(CURRENT_TIME_SERVICE_UUID, "Current Time Service");
        sUUIDNameMap.put(CURRENT_TIME_UUID, "Current Time");
        sUUIDNameMap.put(LOCAL_TIME_INFORMATION_UUID, "Local Time Information");
        sUUIDNameMap.put(REFERENCE_TIME_INFORMATION_UUID, "Reference time Information");
    }

    public static HashMap<UUID, String> getsUUIDNameMap() {
        return sUUIDNameMap;
    }

    public static BluetoothGattCharacteristic getCurrentTimeChara(BluetoothGattService service) {
        return service.getCharacteristic(CURRENT_TIME_UUID);
    }

    /**
     * Set the current time characteristic value for setting time to the HC
     * @param chara The characteristic object in which to set the current time
     * @param currentTime Calendar object with the current time
     * @param adjustReason Reason value (0-3). See Bluetooth specs of current time service for more information.
     * @return Returns null on error, otherwise it will return the same object as the first parameter.
     */
    public static BluetoothGattCharacteristic setCurrentTime(
            BluetoothGattCharacteristic chara, Calendar currentTime, int adjustReason) {
        int year = currentTime.get(Calendar.YEAR);
        // Calendar months run from 0, while the written value runs from 1 (January is 1).
        int month = currentTime.get(Calendar.MONTH) + 1; // Field value start from 0
        int date = currentTime.get(Calendar.DATE);
        int hours = currentTime.get(Calendar.HOUR_OF_DAY);
        int minutes = currentTime.get(Calendar.MINUTE);
        int seconds = currentTime.get(Calendar.SECOND);
        // Calendar.DAY_OF_WEEK gives Sunday 1 to Saturday 7. Subtracting 1 makes Monday 1 through
        // Saturday 6, and Sunday, which becomes 0, is remapped to 7.
        int dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK) - 1; // Monday is 1, sunday becomes 0
        if (dayOfWeek == 0) {
            dayOfWeek = SUNDAY; // Set day seven if sunday
        }
        // Reasons above 3 fall back to manual. A negative reason is not caught: 1 << -1 sets bit
        // 31, which the byte cast reduces to 0.
        if (adjustReason > ADJUST_REASON.CHANGE_OF_DST) {
            adjustReason = ADJUST_REASON.MANUAL_TIME_UPDATE;
        }
        // Only ever use one adjust reason
        adjustReason = 1 << adjustReason;
        // The 10-byte value holds the year little-endian in bytes 0 and 1, then month, date, hour,
        // minute, second, day of week, a zero byte and the adjust flags.
        byte[] value = {(byte) (year), (byte) (year >> 8), (byte)month, (byte)date, (byte)hours,
                (byte)minutes, (byte)seconds, (byte)dayOfWeek, (byte)0, (byte)adjustReason};

        if (!chara.setValue(value)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getLocalTimeInformationChara(
            BluetoothGattService service) {
        return service.getCharacteristic(LOCAL_TIME_INFORMATION_UUID);
    }

    /**
     * Set the local time information.
     * @param chara The characteristic object in which to set the local time information.
     * @param timeZone The time zone.
     * @param dstOffset The Daylight Saving Time Offset.
     * @return Returns null on error, otherwise it will return the same object as the first parameter.
     */
    public static BluetoothGattCharacteristic setLocalTimeInformation(
            BluetoothGattCharacteristic chara, int timeZone, int dstOffset) {
        // Both values are written as signed single bytes at offsets 0 and 1 of a two-byte value.
        chara.setValue(new byte[2]);
        if (!chara.setValue(timeZone, BluetoothGattCharacteristic.FORMAT_SINT8, 0)) {
            return null;
        }
        if (!chara.setValue(dstOffset, BluetoothGattCharacteristic.FORMAT_SINT8, 1)) {
            return null;
        }
        return chara;
    }

    public static BluetoothGattCharacteristic getReferenceTimeInformationChara(
            BluetoothGattService service) {
        return service.getCharacteristic(REFERENCE_TIME_INFORMATION_UUID);
    }

    /**
     * Set the reference time information.
     * @param chara The characteristic object in which to set the local time information.
     * @param timeSource The time source value
     * @param timeAccuracy Accuracy of the reference time clock
     * @param daysSinceUpdate Number of days since the time was last updated
     * @param hoursSinceUpdate Number of hours since the time was last updated
     * @return Returns null on error, otherwise it will return the same object as the first
     * parameter.
     */
    public static BluetoothGattCharacteristic setReferenceTimeInformation(
            BluetoothGattCharacteristic chara, int timeSource, int timeAccuracy,
            int daysSinceUpdate, int hoursSinceUpdate) {
        // Each argument is truncated to its low byte with no range check.
        byte[] value = {(byte)timeSource, (byte)timeAccuracy, (byte)daysSinceUpdate,
                (byte)hoursSinceUpdate};
        if (!chara.setValue(value)) {
            return null;
        }
        return chara;
    }

    public interface ADJUST_REASON {
        static final int MANUAL_TIME_UPDATE = 0;
        static final int EXTERNAL_REFERENCE_TIME_UPDATE = 1;
        static final int CHANGE_OF_TIME_ZONE = 2;
        static final int CHANGE_OF_DST = 3;
    }
}
