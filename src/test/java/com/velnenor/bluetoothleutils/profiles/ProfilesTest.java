package com.velnenor.bluetoothleutils.profiles;

import static org.junit.Assert.assertArrayEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Checks the bytes that the profile helpers write into characteristics that have no value yet. It
 * covers the Alert Notification control point, the unread status and the supported category masks,
 * the Current Time Service time and local time information, and the Scan Parameters interval and
 * window. Each helper returns the characteristic it was given, so every test reads the value
 * straight from the call.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /** A characteristic with no value yet, as a service that the app sets up holds it. */
    private static BluetoothGattCharacteristic fresh() {
        // Random UUID with no properties and no permissions, so each helper has to create the
        // value rather than change an existing one.
        return new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
    }

    @Test
    public void setsTheAlertNotificationValuesOnFreshCharacteristics() {
        // The control point value is the command id followed by the category id.
        assertArrayEquals(new byte[]{1, 9}, AlertNotifictionProfile.setControlPoint(fresh(),
                1, AlertNotifictionProfile.CATEGORY_ID.INSTANT_MESSAGE).getValue());
        assertArrayEquals(new byte[]{3, 7}, AlertNotifictionProfile.setUnreadAlertChara(fresh(),
                3, 7).getValue());
        // High priority alert and instant message are bits 0 and 1 of the second octet.
        assertArrayEquals(new byte[]{2, 3}, AlertNotifictionProfile.setSupportedNewAlertCat(
                fresh(), new Integer[]{1, 8, 9}).getValue());
        // Category n sets bit n mod 8 of octet n / 8, whatever the order. Here 1 gives 2 in the
        // first octet and 8 gives 1 in the second.
        assertArrayEquals(new byte[]{2, 1}, AlertNotifictionProfile.setSupportedUnreadAlertCat(
                fresh(), new Integer[]{8, 1}).getValue());
    }

    @Test
    public void writesTheTimeInTheCurrentTimeServiceFormat() {
        Calendar time = new GregorianCalendar(2026, Calendar.DECEMBER, 13, 8, 30, 5);
        // The month goes out 1-based, so Calendar.DECEMBER (11) becomes 12. The day of the week
        // counts Monday as 1, so this Sunday is 7.
        byte[] value = CurrentTimeProfile.setCurrentTime(fresh(), time, 0).getValue();
        // 2026 is 0x07EA, low byte first.
        assertArrayEquals(new byte[]{(byte) 0xEA, 0x07, 12, 13, 8, 30, 5, 7, 0, 1}, value);
        // Each of the two arguments fills one byte, in order.
        assertArrayEquals(new byte[]{4, 4},
                CurrentTimeProfile.setLocalTimeInformation(fresh(), 4, 4).getValue());
    }

    @Test
    public void setsTheScanIntervalAndWindowOnAFreshCharacteristic() {
        // The interval 0x60 and the window 0x30 each go out as 16-bit little-endian values.
        assertArrayEquals(new byte[]{0x60, 0, 0x30, 0},
                ScanParametersProfile.setScanIntervalWindow(fresh(), 0x60, 0x30).getValue());
    }
}
