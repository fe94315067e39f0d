/*
 * Checks the byte form of the band notification configs built by AHSNotificationUtils, and that a
 * config survives being parcelled as an Intent extra. Each config reads as four 4-byte groups in
 * hex: a vibration group, then three LED groups. The alarm and incoming-call configs read the
 * app's default shared preferences, so changing a preference changes their bytes.
 */
package com.velnenor.smartconnect.hostapp.ellis.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.smartconnect.hostapp.ellis.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AHSNotificationUtilsTest {

    /**
     * Two uppercase hex digits per byte, in order, so a 16-byte config gives a 32-character
     * string.
     */
    private static String hex(AHSNotificationConfig config) {
        StringBuilder sb = new StringBuilder();
        for (byte b : config.getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void eachAlertGivesItsVibrationThenItsThreeLeds() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Host.context());

        assertEquals("00001980" + "FC000003" + "00001000" + "00002000",
                hex(AHSNotificationUtils.getIncomingNotificationsConfig()));
        assertEquals("C80032C0" + "02020003" + "02021003" + "02022003",
                hex(AHSNotificationUtils.getAlarmAlertConfig(preferences)));
        assertEquals("E8833EC0" + "8A020003" + "8A021003" + "8A022003",
                hex(AHSNotificationUtils.getIncomingCallConfig(preferences)));
        assertEquals("00000000" + "00000000" + "00001000" + "00002000",
                hex(AHSNotificationUtils.getCancelNotificationsConfig()));

        // commit writes synchronously, so the next call sees the call alert off; only the last
        // byte of each group changes, to 00.
        preferences.edit().putBoolean("preference_notification_incomming_call", false).commit();
        assertEquals("E8833E00" + "8A020000" + "8A021000" + "8A022000",
                hex(AHSNotificationUtils.getIncomingCallConfig(preferences)));
    }

    @Test
    public void aConfigKeepsItsBytesAsAnIntentExtra() {
        Intent intent = new Intent("action.send_notification");
        intent.putExtra("notification_config", AHSNotificationUtils.getIncomingNotificationsConfig());
        // Writing the intent and rewinding to position 0 before reading makes the extra go through
        // a real marshal and unmarshal.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need this class loader to rebuild the config object from the parcel.
        received.setExtrasClassLoader(AHSNotificationConfig.class.getClassLoader());
        AHSNotificationConfig config = received.getParcelableExtra("notification_config");
        assertEquals(hex(AHSNotificationUtils.getIncomingNotificationsConfig()), hex(config));
    }
}
