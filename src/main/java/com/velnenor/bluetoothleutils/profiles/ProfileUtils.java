package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * ProfileUtils is a class with different utilities functions for
 * converting byte[] to int and back, byte[] with MAC address,
 * time values, validation etc.
 */
public class ProfileUtils {

    /**
     * A category list of human readable name corresponding to the uuids
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();

    static {
        // Maps are merged in this order with putAll, so if two profiles share a UUID, the later
        // one's name wins. Each profile class is initialised here the first time ProfileUtils is
        // used.
        sUUIDNameMap.putAll(AAServiceProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(AHServiceProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(BatteryProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(CurrentTimeProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(DeviceInformationProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(DFUProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(GenericAccessProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(GenericAttributeProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(ImmediateAlertProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(LinkLossProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(TXPowerProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(ScanParametersProfile.getsUUIDNameMap());

        sUUIDNameMap.putAll(UniversalAsynchronousProfile.getsUUIDNameMap());
    }

    /**
     * Human readable names of the BluetoothGattCharacteristic property flags
     */

    private static HashMap<Integer, String> sPropertiesNameMap = new HashMap<Integer, String>();

    static {

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "Notify");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "Indicate");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "Write");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                "Write Without Response");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "Signed Write");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_READ, "Read");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "Broadcast");

        sPropertiesNameMap.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                "Extended Properties");
    }

    /**
     * When a UUID is found from any services found, this method provide you some more semantic
     * by converting the human readable text to please read this more clear.
     *
     * @param uuid       UUID to find a corresponding human readable text to
     * @param defaultTxt a unique text to return if the query did not give any result
     * @return a string with the human readable text
     */
    public static String lookupUUIDName(UUID uuid, String defaultTxt) {
        if (sUUIDNameMap.containsKey(uuid)) {
            return sUUIDNameMap.get(uuid);
        }

        return defaultTxt;
    }

    /**
     * @param properties Parsed integer with properties from any characteristic
     * @return properties in human readable text
     */
    public static String parseProperties(int properties) {
        StringBuilder properiesSB = new StringBuilder();

        for (Map.Entry<Integer, String> propertiesEntry : sPropertiesNameMap.entrySet()) {
            // The property constants are single bits, so a nonzero AND means that flag is set.
            // HashMap iteration order decides the order of the names in the output.
            if ((properties & propertiesEntry.getKey()) > 0) {
                if (properiesSB.length() > 0) {
                    properiesSB.append(", ");
                }
                properiesSB.append(propertiesEntry.getValue());
            }
        }

        return properiesSB.toString();
    }

    /**
     * Used for debugging purpus, this helper method log the services to the system log with
     * friendly name for corresponding service and characteristic.
     */
    public static void logServices(String TAG, List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            String uuid = lookupUUIDName(service.getUuid(),
                    "Unknown (" + service.getUuid().toString() + ")");

            Log.d(TAG, "<" + uuid + ">");
            Log.d(TAG, "   <Characteristic found for " + uuid + ">");

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String charaName = lookupUUIDName(
                        characteristic.getUuid(),
                        "Unknown (" + characteristic.getUuid().toString() + ")");

                Log.d(TAG, "      " + charaName);
                Log.d(TAG, "         Properties: " + parseProperties(characteristic
                        .getProperties()));
            }

            Log.d(TAG, "   </Characteristic found for " + uuid + ">");
            Log.d(TAG, "</" + uuid + ">");
        }
    }


    /**
     * Converts byte[] to int
     *
     * @param buffer the byte array to convert
     * @return the converted value as an int
     */
    public static int convertByteArrayToInt(byte[] buffer) {

        int value = 0;
        for (int i = 0; i < buffer.length; i++) {
            // This is a big-endian fold: {0x01, 0x02} gives 0x0102 = 258. Arrays longer than 4
            // bytes shift out the leading bytes, and an empty array gives 0.
            value = (value << 8) + (buffer[i] & 0xff);
        }

        return value;
    }

    /**
     * Converts an integer &lt; 0xffffffff to byte[]
     *
     * @param value the int value to convert
     * @return byte[] the converted result
     */
    public static byte[] convertIntToByteArray(int value) {

        // The bytes are little-endian, the reverse of convertByteArrayToInt. For example, 258
        // becomes {0x02, 0x01, 0, 0}.
        byte[] returnValue = new byte[4];

        returnValue[0] = (byte) (value & 0xFF);
        returnValue[1] = (byte) ((value >> 8) & 0xFF);
        returnValue[2] = (byte) ((value >> 16) & 0xFF);
        returnValue[3] = (byte) ((value >> 24) & 0xFF);

        return returnValue;
    }

    /**
     * Converts a byte[] with size 6 to a human readable MAC address
     *
     * @param mac the mac byte[] (size 6)
     * @return a human readable MAC address
     */
    public static String convertByteArrayToMAC(byte[] mac) {
        StringBuilder macSb = new StringBuilder();

        for (byte a : mac) {
            if (macSb.length() > 0) {
                macSb.append(':');
            }

            // Bytes are formatted in lowercase hex with separators only between bytes. For
            // example, {0x0A, -1} becomes "0a:ff".
            macSb.append(String.format("%02x", a));
        }

        return macSb.toString();
    }

    /**
     * Validates if the value given is bounded between the upper and lower limit
     *
     * @param lowerLimit the lower limit
     * @param upperLimit the upper limit
     * @param value      the value to validate
     * @return in following priority
     * 1 if value is smaller than lower limit
     * lowerLimit will be returned
     * 2 if the value given is greater than the upper limit
     * upper limit will be returned
     * 3 if value is bounded by the upperLimit and lowerLimit parameters
     * value will be returned
     */
    public static int validateValue(int lowerLimit, int upperLimit, int value) {

        int result = value;

        // If lowerLimit is greater than upperLimit, any value below lowerLimit returns lowerLimit,
        // because the lower check runs first.
        if (result < lowerLimit) {
            result = lowerLimit;
        } else if (result > upperLimit) {
            result = upperLimit;
        }

        return result;
    }

    /**
     * Converts number of seconds so that the corresponding date is returned based on
     * years from 2013-01-01
     *
     * @param seconds to be converted based from 2013-01-01
     * @return corresponding data based from the startTime
     */
    public static Date convertAHSSecondsToDate(int seconds) {

        // Seconds 0 maps to 2013-01-01T00:00:00Z. The 1000L multiplier keeps large inputs from
        // overflowing int.
        Calendar calenderInstance = Calendar.getInstance();
        calenderInstance.setTimeInMillis(AHServiceProfile.MILLIS_TO_2013 + seconds * 1000L);
        return calenderInstance.getTime();
    }

    /**
     * Returns number of seconds since 2013-01-01 00:00:00 GMT
     */
    public static int getCurrentAHSTime() {
        Calendar calendarInstance = Calendar.getInstance();

        // The result is truncated toward zero, and the cast to int is valid until about 2081.
        long seconds2013 =
                (calendarInstance.getTimeInMillis() - AHServiceProfile.MILLIS_TO_2013) / 1000;

        return (int) seconds2013;
    }

    /**
     * Converts local time to UTC time
     *
     * @param hourOfDay offset from the Calendar.HOUR_OF_DAY
     * @param minute    offset from Calendar.MINUTE
     * @return the {@link java.util.Calendar} in UTC time
     */
    public static Calendar convertTimeToUTC(int hourOfDay, int minute) {
        Calendar calendarLocalTime = Calendar.getInstance();

        // Only the hour and minute are replaced. The date, seconds and milliseconds stay at their
        // current values, which also affects the DST offset chosen.
        calendarLocalTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarLocalTime.set(Calendar.MINUTE, minute);

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(calendarLocalTime.getTimeInMillis());
        // The offset is subtracted so local wall-clock time shifts to UTC. For example, at UTC+1,
        // 10:00 local becomes 09:00.
        offset *= -1; // change to UTC offset

        calendarLocalTime.setTimeInMillis(calendarLocalTime.getTimeInMillis() + offset);

        return calendarLocalTime;
    }

    /**
     * Returns the miliseconds offset to UTC
     *
     * @return miliseconds offset to UTC
     */
    public static int getOffsetToUTC() {
        Calendar calendarLocalTime = Calendar.getInstance();

        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(calendarLocalTime.getTimeInMillis());
    }

    /**
     * Converts UTC time to local time
     *
     * @param hourOfDay offset from the Calendar.HOUR_OF_DAY in UTC time
     * @param minute    offset from Calendar.MINUTE in UTC
     * @return the {@link java.util.Calendar} in local time
     */
    public static Calendar convertUTCTimeToLocal(int hourOfDay, int minute) {
        Calendar calendarServerTime = Calendar.getInstance();

        calendarServerTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarServerTime.set(Calendar.MINUTE, minute);

        TimeZone tz = TimeZone.getDefault();
        // The offset is looked up at the unadjusted instant, so the result can be off by the DST
        // change when it is crossed.
        int offset = tz.getOffset(calendarServerTime.getTimeInMillis());

        calendarServerTime.setTimeInMillis(calendarServerTime.getTimeInMillis() + offset);

        return calendarServerTime;
    }
}
