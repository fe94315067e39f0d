package com.velnenor.bluetoothleutils.profiles;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Alert Notification Profile
 *
 * Alert Notification Profile specifies the Client Characteristic Configuration
 * and Control Point configuration within the Alert Notification Service
 */
public class AlertNotifictionProfile {

    /**
     * 16-bit UUIDs for Alert Notification Service
     */
    public static final UUID ALERT_NOTIFICATION_SERVICE_UUID = UUID.fromString(
            "00001811-0000-1000-8000-00805F9B34FB");

    /**
     * 16-bit UUIDs for Alert Notification Service Characteristic
     */
    public static final UUID ALERT_NOTIFICATION_CONTROL_POINT_UUID = UUID.fromString(
            "00002A44-0000-1000-8000-00805F9B34FB");
    public static final UUID UNREAD_ALERT_STATUS_UUID = UUID.fromString(
            "00002A45-0000-1000-8000-00805F9B34FB");
    public static final UUID NEW_ALERT_UUID = UUID.fromString(
            "00002A46-0000-1000-8000-00805F9B34FB");
    public static final UUID SUPPORTED_NEW_ALERT_CATEGORY_UUID = UUID.fromString(
            "00002A47-0000-1000-8000-00805F9B34FB");
    public static final UUID SUPPORTED_UNREAD_ALERT_CATEGORY_UUID = UUID.fromString(
            "00002A48-0000-1000-8000-00805F9B34FB");

    /**
     * 16-bit UUIDs and and Short Text Name Pair
     */
    private static HashMap<UUID, String> sUUIDNameMap = new HashMap<UUID, String>();
    static {
        sUUIDNameMap.put(ALERT_NOTIFICATION_SERVICE_UUID, "Alert Notification Service");
        sUUIDNameMap.put(ALERT_NOTIFICATION_CONTROL_POINT_UUID, "Alert Notification Control Point");
        sUUIDNameMap.put(UNREAD_ALERT_STATUS_UUID, "Unread Alert Status");
        sUUIDNameMap.put(NEW_ALERT_UUID, "New Alert");
        sUUIDNameMap.put(SUPPORTED_NEW_ALERT_CATEGORY_UUID ,"Supported New Alert Category");
        sUUIDNameMap.put(SUPPORTED_UNREAD_ALERT_CATEGORY_UUID, "Supported Unread Alert Category");
    }

    /**
     * Get UUID and Short Text Name Pair
     * @return HashMap contain Key=UUID, Value=Short Text Name
     */
    public static HashMap<UUID, String> getsUUIDNameMap() {
        // This returns the shared static map itself, so any change a caller makes is seen by every
        // later caller.
        return sUUIDNameMap;
    }

    /**
     * Interface defined in Alert Notification Service document
     */
    public interface COMMAND_ID {
        /**
         * Enable New Incoming Alert Notification
         */
        public static final int ENABLE_NEW_INCOMING_ALERT_NOTIFICATION = 0;
        /**
         * Enable Unread Category Status Notification
         */
        public static final int ENABLE_UNREAD_CATEGORY_STATUS_NOTIFICATION = 1;
        /**
         * Disable New Incoming Alert Notification
         */
        public static final int DISABLE_NEW_INCOMING_ALERT_NOTIFICATION = 2;
        /**
         * Disable Unread Category Status Notification
         */
        public static final int DISABLE_UNREAD_CATEGORY_STATUS_NOTIFCATION = 3;
        /**
         * Notify New Incoming Alert immediately
         */
        public static final int NOTIFY_NEW_INCOMING_ALERT_IMMEDIATLY = 4;
        /**
         * Notify Unread Category Status immediately
         */
        public static final int NOTIFY_UNREAD_CATEGORY_STATUS_IMMEDIATLY = 5;
    }

    /**
     * Interface defined in Alert Notification Service document
     */
    public interface CATEGORY_ID {
        /**
         * Simple Alert
         */
        public static final int SIMPLE_ALERT = 0;
        /**
         * Email
         */
        public static final int EMAIL = 1;
        /**
         * News
         */
        public static final int NEWS = 2;
        /**
         * Incoming Call
         */
        public static final int CALL = 3;
        /**
         * Missed Call
         */
        public static final int MISSED_CALL = 4;
        /**
         * SMS/MMS
         */
        public static final int SMS_MMS = 5;
        /**
         * Voice Mail
         */
        public static final int VOICE_MAIL = 6;
        /**
         * Schedule
         */
        public static final int SCHEDULE = 7;
        /**
         * High Priorited Alert
         */
        public static final int HIGH_PRIORITZED_ALERT = 8;
        /**
         * Instant Message
         */
        public static final int INSTANT_MESSAGE = 9;
    }

    /**
     * Interface defined in Alert Notification Service document
     */
    public interface CATEGORY_BITMASK {
        public static final int BITMASK_SIMPLE_ALERT = 1 << 0x00;
        public static final int BITMASK_EMAIL = 1 << 0x01;
        public static final int BITMASK_NEWS = 1 << 0x02;
        public static final int BITMASK_CALL = 1 << 0x03;
        public static final int BITMASK_MISSED_CALL = 1 << 0x04;
        public static final int BITMASK_SMS_MMS = 1 << 0x05;
        public static final int BITMASK_VOICE_MAIL = 1 << 0x06;
        public static final int BITMASK_SCHEDULE = 1 << 0x07;
        /**
         * High Priority and Instant Message restart at bit 0 because they live in the second
         * octet. Bits 0-7 of the first octet are already taken by categories 0-7.
         */
        public static final int BITMASK_HIGH_PRIORITZED_ALERT = 1 << 0x00;
        public static final int BITMASK_INSTANT_MESSAGE = 1 << 0x01;
    }

    /**
     * Get Control Point Characteristic from "Alert Notification Service"
     * @param gattService Alert Notification Service
     * @return Specified Characteristic
     */
    public static BluetoothGattCharacteristic getControlPointChara(BluetoothGattService gattService) {
        return gattService.getCharacteristic(ALERT_NOTIFICATION_CONTROL_POINT_UUID);
    }

    /**
     * Set Control Point Characteristic
     * This characteristic is composed of 2 octet.
     * First octet Command ID is 0(Enable New Incoming Alert Notification) to 5(Notify Unread Category Status Immediatly)
     * Second octet Category ID is 0(Simple Alert) to 9(Instant Message)
     * @param ctrlPointChara Control Point Characteristic
     * @param cmdId Command ID
     * @param categoryId Category ID
     * @return Control Point Characteristic that finished the value change, null setting value fails
     */
    public static BluetoothGattCharacteristic setControlPoint(BluetoothGattCharacteristic ctrlPointChara, final int cmdId, final int categoryId) {
        // Command ID is bounded by the first and last COMMAND_ID constants (0 to 5) before it goes
        // into octet 0.
        int cmdIdVal = ProfileUtils.validateValue(COMMAND_ID.ENABLE_NEW_INCOMING_ALERT_NOTIFICATION, COMMAND_ID.NOTIFY_UNREAD_CATEGORY_STATUS_IMMEDIATLY, cmdId);
        // Category ID is bounded by SIMPLE_ALERT and INSTANT_MESSAGE (0 to 9) before it goes into
        // octet 1.
        int categoryIdVal = ProfileUtils.validateValue(CATEGORY_ID.SIMPLE_ALERT, CATEGORY_ID.INSTANT_MESSAGE, categoryId);
        // The value is set to two bytes first so the write to octet 1 has room. The &&
        // short-circuits, so octet 1 is written only if the write to octet 0 succeeded.
        ctrlPointChara.setValue(new byte[2]);
        if (!(ctrlPointChara.setValue(cmdIdVal, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00)
                && ctrlPointChara.setValue(categoryIdVal, BluetoothGattCharacteristic.FORMAT_UINT8, 0x01))) {
            return null;
        }
        return ctrlPointChara;
    }

    /**
     * Get Unread Alert Characteristic from "Alert Notification Service"
     * @param gattService Alert Notification Service
     * @return Specified Characteristic
     */
    public static BluetoothGattCharacteristic getUnreadAlertChara(BluetoothGattService gattService) {
        return gattService.getCharacteristic(UNREAD_ALERT_STATUS_UUID);
    }

    /**
     * Set Unread Alert Characteristic
     * This characteristic is composed of 2 octet.
     * First octet Category ID is 0(Simple Alert) to 9(Instant Message)
     * Second octet Unread Count is 0 to 255
     * @param unreadAlertChara Unread Alert Characteristic
     * @param categoryId Category ID
     * @param unreadCount Unread Alert Count
     * @return Unread Alert Characteristic that finished the value change, null setting value fails
     */
    public static BluetoothGattCharacteristic setUnreadAlertChara(BluetoothGattCharacteristic unreadAlertChara, final int categoryId, final int unreadCount) {
        // Category goes into octet 0 and the count into octet 1. The count is bounded to
        // 0x00..0xFF so it fits a single UINT8.
        int catId = ProfileUtils.validateValue(CATEGORY_ID.SIMPLE_ALERT, CATEGORY_ID.INSTANT_MESSAGE, categoryId);
        int count = ProfileUtils.validateValue(0x00, 0xFF, unreadCount);
        // The value is set to two bytes first so the count has room. Either setValue returning
        // false yields null. The second write is skipped when the first fails.
        unreadAlertChara.setValue(new byte[2]);
        if (!(unreadAlertChara.setValue(catId, BluetoothGattCharacteristic.FORMAT_UINT8, 0x00)
                && unreadAlertChara.setValue(count, BluetoothGattCharacteristic.FORMAT_UINT8, 0x01))) {
            return null;
        }
        return unreadAlertChara;
    }

    /**
     * Get Supported Unread Alert Category Characteristic from "Alert Notification Service"
     * @param gattService Alert Notification Service
     * @return Specified Characteristic
     */
    public static BluetoothGattCharacteristic getSupportedUnreadAlertCatChara(BluetoothGattService gattService) {
        return gattService.getCharacteristic(SUPPORTED_UNREAD_ALERT_CATEGORY_UUID);
    }

    /**
     * Set Supported Unread Alert Category Characteristic
     * @param unreadCatChara Supported Unread Alert Category Characteristic
     * @param categoryIdArray Category ID List 0:Simle Alert to 9:Instant Message
     * @return Supported Unread Alert Category Characteristic that finished the value change, null setting value fails
     */
    public static BluetoothGattCharacteristic setSupportedUnreadAlertCat(BluetoothGattCharacteristic unreadCatChara, final Integer[] categoryIdArray) {
        // A null or empty array gives null here, and in that case the characteristic is never
        // touched.
        int[] val = categoryIdArrayToBitmaskArray(categoryIdArray);
        if (val == null) {
            return null;
        }
        // Octet 0 holds the bitmask for categories 0-7 and octet 1 holds the bitmask for
        // categories 8 and up; the value is set to two bytes first so octet 1 has room.
        unreadCatChara.setValue(new byte[2]);
        if (!(unreadCatChara.setValue(val[0], BluetoothGattCharacteristic.FORMAT_UINT8, 0x00)
                && unreadCatChara.setValue(val[1], BluetoothGattCharacteristic.FORMAT_UINT8, 0x01))) {
            return null;
        }
        return unreadCatChara;
    }

    /**
     * Get New Alert Characteristic from "Alert Notification Service"
     * @param gattService Alert Notification Service
     * @return Specified Characteristic
     */
    public static BluetoothGattCharacteristic getNewAlertChara(BluetoothGattService gattService) {
        return gattService.getCharacteristic(NEW_ALERT_UUID);
    }

    /**
     * Set New Alert Characteristic
     * This characteristic is composed of 2 or more octet.
     * First octet Category ID is 0(Simple Alert) to 9(Instant Message)
     * Second octet is New Alert Count
     * From third octet is Text String Information. If it is not available, No third octet
     * @param newAlertChara New Alert Characteristic
     * @param categoryId Category ID
     * @param unreadCount New Alert Count
     * @param textStringInformation Text Information
     * @return New Alert Characteristic that finished the value change, null setting value fails
     */
    public static BluetoothGattCharacteristic setNewAlert(BluetoothGattCharacteristic newAlertChara, final int categoryId, final int unreadCount, final String textStringInformation) {
        byte[] newAlertValue;
        // With null or "" text the value is exactly 2 octets, with no text part.
        if (TextUtils.isEmpty(textStringInformation)) {
            newAlertValue = new byte[2];
        } else {
            byte[] textBytes;
            try {
                // The text is stored as UTF-8 from octet 2 onward. For example, "Hi" gives a
                // 4-byte value: category, count, 'H', 'i'.
                textBytes = textStringInformation.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("AlertNotificationProfile", "UTF-8 string encoding not available");
                return null;
            }
            newAlertValue = new byte[2 + textBytes.length];
            System.arraycopy(textBytes, 0, newAlertValue, 2, textBytes.length);
        }

        // Neither byte is range-checked here. The casts keep only the low 8 bits, so a count of
        // 300 is stored as 44.
        newAlertValue[0x00] = (byte) categoryId;
        newAlertValue[0x01] = (byte) unreadCount;
        // The whole array replaces the characteristic value in one call, so earlier longer text
        // does not linger.
        if (!newAlertChara.setValue(newAlertValue)) {
            return null;
        }
        return newAlertChara;
    }

    /**
     * Get SUpported New Alert Category Characteristic from "Alert Notification Service"
     * @param gattService Alert Notification Service
     * @return Specified Characteristic
     */
    public static BluetoothGattCharacteristic getSupportedNewAlertCatChara(BluetoothGattService gattService) {
        return gattService.getCharacteristic(SUPPORTED_NEW_ALERT_CATEGORY_UUID);
    }

    /**
     * Set Supported New Alert Category Characteristic
     * @param newCatChara Supported New Alert Category Characteristic
     * @param categoryIdArray Category ID List 0:Simple Alert to 9:Instant Message
     * @return Supported New Alert Category Characteristic that finished the value change, null setting value fails
     */
    public static BluetoothGattCharacteristic setSupportedNewAlertCat(BluetoothGattCharacteristic newCatChara, final Integer[] categoryIdArray) {
        // Same encoding as setSupportedUnreadAlertCat: null or empty input gives null, otherwise
        // two UINT8 octets.
        int[] val = categoryIdArrayToBitmaskArray(categoryIdArray);
        if (val == null) {
            return null;
        }
        newCatChara.setValue(new byte[2]);
        if (!(newCatChara.setValue(val[0x00], BluetoothGattCharacteristic.FORMAT_UINT8, 0x00)
                && newCatChara.setValue(val[0x01], BluetoothGattCharacteristic.FORMAT_UINT8, 0x01))) {
            return null;
        }
        return newCatChara;
    }

    /**
     * Helper function that converet Category ID Array to Bitmask Value
     *
     * @param categoryIdArray Category ID Array
     * @return int Array. index 0 contain Mandatory Category BitMask, index 1 contain Optional Category BitMask
     */
    private static int[] categoryIdArrayToBitmaskArray(final Integer[] categoryIdArray) {
        if (null == categoryIdArray || categoryIdArray.length <= 0) {
            return null;
        }

        // This sorts the caller's array in place into descending order, so the caller sees the
        // reordering afterwards.
        Arrays.sort(categoryIdArray, Collections.reverseOrder());
        // Ids 0-7 map to bits 0-7 of the first value. Ids from HIGH_PRIORITZED_ALERT upward go to
        // the second value with a shift of (id - 8).
        int valMandatory = 0;
        int valOption = 0;
        for (int categoryId : categoryIdArray) {
            if (categoryId < CATEGORY_ID.HIGH_PRIORITZED_ALERT) {
                // The bit is set with OR, so an id given twice still sets only its own bit. For
                // example, {1, 3} gives 2 | 8 = 10.
                valMandatory |= 1 << categoryId;
            } else {
                valOption |= 1 << (categoryId - CATEGORY_ID.HIGH_PRIORITZED_ALERT);
            }
        }
        // Index 0 is the first-octet mask and index 1 is the second-octet mask.
        return new int[]{valMandatory, valOption};
    }
}
