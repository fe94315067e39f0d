package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SonyAlarmUtils {

    /** The package name for Sony Clock app. */
    private static final String SONY_CLOCK_APP_PKGNAME = "com.sonyericsson.organizer";

    /** The minimum version code which supports showing the alarm alert. */
    private static final int SONY_CLOCK_MIN_VERSION_CODE = 24 * 1024 * 1024 + 10;

    /**
     * Returns true if the current version of Sony Clock app supports showing the alarm alert,
     * false otherwise.
     *
     * @param context The context.
     * @return true if the installed Sony Clock app supports showing the alarm alert,
     *         false otherwise.
     */
    public static boolean isAlarmNotificationAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        PackageInfo pkgInfo;
        try {
            // A missing package returns false instead of throwing.
            pkgInfo = pm.getPackageInfo(SONY_CLOCK_APP_PKGNAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        if (pkgInfo != null) {
            // The version must be at least 24 * 1024 * 1024 + 10 = 25165834.
            result = pkgInfo.versionCode >= SONY_CLOCK_MIN_VERSION_CODE;
        }
        return result;
    }
}
