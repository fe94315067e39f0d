/*
 * Defines a primary GATT service that holds the five Alert Notification characteristics, each
 * keyed by a UUID from AlertNotifictionProfile. The characteristics are static fields, so every
 * instance shares the same objects, and a value set on one through the profile's setters is seen
 * by all instances.
 */
package com.velnenor.bluetoothleutils.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.velnenor.bluetoothleutils.profiles.AlertNotifictionProfile;

/**
 * Alert Notification Service
 *
 * Characteristics in Alert Notification Service
 * - Alert Notification Control Point
 * - Unread Alert Status
 * - Supported New Alert Category
 * - Supported Unread Alert Category
 * - New Alert
 */
public class AlertNotificationService extends BluetoothGattService {
    /**
     * Alert Notification Control Point Characteristic
     */
    private static final BluetoothGattCharacteristic ALERT_NOTIFICATION_CONTROL_POINT_CHARA = new BluetoothGattCharacteristic(
            AlertNotifictionProfile.ALERT_NOTIFICATION_CONTROL_POINT_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    /**
     * Unread Alert Status Characteristic
     */
    private static final BluetoothGattCharacteristic UNREAD_ALERT_STATUS_CHARA = new BluetoothGattCharacteristic(
            AlertNotifictionProfile.UNREAD_ALERT_STATUS_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);

    /**
     * Supported Unread Alert Category Characteristic
     */
    private static final BluetoothGattCharacteristic SUPPORTED_UNREAD_ALERT_CATEGORY_CHARA = new BluetoothGattCharacteristic(
            AlertNotifictionProfile.SUPPORTED_UNREAD_ALERT_CATEGORY_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);

    /**
     * Supported New Alert Category Characteristic
     */
    private static final BluetoothGattCharacteristic SUPPORTED_NEW_ALERT_CATEGORY_CHARA = new BluetoothGattCharacteristic(
            AlertNotifictionProfile.SUPPORTED_NEW_ALERT_CATEGORY_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);

    /**
     * New Alert Characteristic
     */
    private static final BluetoothGattCharacteristic NEW_ALERT_CHARA = new BluetoothGattCharacteristic(
            AlertNotifictionProfile.NEW_ALERT_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);

    /**
     * Constructor
     */
    public AlertNotificationService() {
        // The super call must come first; it fixes the service UUID and marks the service primary
        // before any characteristic is attached.
        super(AlertNotifictionProfile.ALERT_NOTIFICATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The control point is the only writable characteristic here; its two octets, command id
        // then category id, match what setControlPoint encodes.
        addCharacteristic(ALERT_NOTIFICATION_CONTROL_POINT_CHARA);
        // Unread Alert Status and New Alert carry PROPERTY_NOTIFY with read permission, so their
        // values are notified rather than written by clients.
        addCharacteristic(UNREAD_ALERT_STATUS_CHARA);
        // Both supported-category characteristics are read-only; their value is a two-octet
        // bitmask, with categories 0-7 in the first octet and 8-9 in the second.
        addCharacteristic(SUPPORTED_NEW_ALERT_CATEGORY_CHARA);
        addCharacteristic(SUPPORTED_UNREAD_ALERT_CATEGORY_CHARA);
        addCharacteristic(NEW_ALERT_CHARA);
    }
}
