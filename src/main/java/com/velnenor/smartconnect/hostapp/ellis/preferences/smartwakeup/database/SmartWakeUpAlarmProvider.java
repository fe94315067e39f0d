/*
 * Binds the inherited content provider to this app's authority and to SmartWakeUpAlarmDBHelper, so
 * its default device and alarms seed the data. Clients reach the alarm table through
 * ALARM_CONTENT_URI, built from the same authority.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.database;

import android.net.Uri;

import com.velnenor.smartwakeup.library.helpers.SmartWakeUpDBHelper;
import com.velnenor.smartwakeup.library.provider.SmartWakeUpProvider;

public class SmartWakeUpAlarmProvider extends SmartWakeUpProvider {

    public static final String AUTHORITY =
            "com.velnenor.smartconnect.hostapp.ellis.smartwakeup.provider";

    public static final Uri ALARM_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/alarm");

    /**
     * Sort-order suffix appended to a column name; the leading space keeps it separate from the
     * column.
     */
    public static final String ORDER_BY_ASC = " asc";

    @Override
    protected final String getAuthority() {
        return AUTHORITY;
    }

    @Override
    protected SmartWakeUpDBHelper getSmartWakeUpDBHelper() {
        return new SmartWakeUpAlarmDBHelper(getContext());
    }

}
