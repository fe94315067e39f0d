/*
 * Supplies the default rows for the inherited smart-wake-up database helper as ContentValues: one
 * device carrying only a name, and two alarms that both point at device id 1. The alarms differ in
 * time, repeat days and smart interval, and both start disabled.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.smartwakeup.library.helpers.SmartWakeUpDBHelper;

public class SmartWakeUpAlarmDBHelper extends SmartWakeUpDBHelper {

    public static final int DEFAULT_DEVICE_ID = 1;
    public static final String DEFAULT_DEVICE_NAME = "SmartBand";

    public SmartWakeUpAlarmDBHelper(Context context) {
        super(context);
    }

    @Override
    public ContentValues[] getDefaultDevices() {
        ContentValues smartBand = new ContentValues();
        smartBand.put("name", DEFAULT_DEVICE_NAME);
        return new ContentValues[]{smartBand};
    }

    @Override
    public ContentValues[] getDefaultAlarms() {
        // Weekday alarm: repeat bitmask 62 covers Monday to Friday
        ContentValues alarm1 = new ContentValues();
        // alarm_index 0 and 1 give the two default alarms distinct slots on the same device.
        alarm1.put("alarm_index", 0);
        // 0 means the alarm is stored but switched off until the user enables it.
        alarm1.put("enabled", 0);
        alarm1.put("hour", 7);
        alarm1.put("minute", 0);
        // 62 is 2+4+8+16+32, i.e. bits 1 to 5, which with the bit-per-day encoding in
        // SmartWakeUpRepeatFragment (bit n-1 for day n) are days 2 to 6.
        alarm1.put("repeat", 62);
        alarm1.put("smart_interval", 30);
        // The device row from getDefaultDevices has no id column, so this link depends on that row
        // ending up with id 1.
        alarm1.put("device_id", DEFAULT_DEVICE_ID);

        // Weekend alarm: repeat bitmask 65 covers Sunday and Saturday
        ContentValues alarm2 = new ContentValues();
        alarm2.put("alarm_index", 1);
        alarm2.put("enabled", 0);
        alarm2.put("hour", 9);
        alarm2.put("minute", 0);
        // 65 is 1+64, i.e. bit 0 (day 1) and bit 6 (day 7).
        alarm2.put("repeat", 65);
        alarm2.put("smart_interval", 60);
        alarm2.put("device_id", DEFAULT_DEVICE_ID);

        return new ContentValues[]{alarm1, alarm2};
    }

}
