/*
 * Supplies the host application's registration data: the version name and package name come from
 * the PackageManager and Context, while the required API versions, widget refresh rate and minimum
 * Smart Connect version code come from subclasses. getContentValues gathers these into one
 * ContentValues row, and HostAppCore hands the whole config to SmartConnectUtils.registerHostApp.
 * The version lookups log a debug message and return a default instead of throwing when the
 * package cannot be found.
 */
package com.velnenor.smartconnect.hostapp.library.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Configuration class for the HostApplication configuration.
 */
public abstract class HostAppConfig {

    /**
     * @return The host application version
     */
    public String getHostAppVersion(Context context) {
        // Returned as is when getPackageInfo throws.
        String version = "0.0.0";
        PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 ask for no optional package details; only the version fields are read.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            HostAppLog.d("Unable to fetch the host applications version");
        }
        return version;
    }

    /**
     * @return The host application version code
     */
    public int getHostAppVersionCode(Context context) {
        // Default of 0, as with the version name above.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            HostAppLog.d("Unable to fetch the host applications version code");
        }
        return versionCode;
    }

    public String getHostAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * HostAppCore passes this to SmartConnectUtils.isSmartConnectCompatible before registering; it
     * is not written into the row.
     */
    public abstract int getSmartConnectMinVersionCode();

    /**
     * @return The version of the Notification API.
     */
    public abstract int requiresNotificationAPIVersion();

    /**
     * @return The version of the Widget API.
     */
    public abstract int requiresWidgetAPIVersion();

    /**
     * @return The version of the Control API.
     */
    public abstract int requiresControlAPIVersion();

    /**
     * @return The version of the Sensor API.
     */
    public abstract int requiresSensorAPIVersion();

    /**
     * @return widget refresh rate.
     */
    public abstract int getWidgetRefreshRate();

    public ContentValues getContentValues(Context context) {

        ContentValues cv = new ContentValues();
        // Only the version name is stored; the version code is not part of the row.
        cv.put("version", getHostAppVersion(context));
        cv.put("packageName", getHostAppPackageName(context));
        cv.put("notificationApiVersion", requiresNotificationAPIVersion());
        cv.put("widgetApiVersion", requiresWidgetAPIVersion());
        cv.put("controlApiVersion", requiresControlAPIVersion());
        cv.put("sensorApiVersion", requiresSensorAPIVersion());
        cv.put("widgetRefreshrate", getWidgetRefreshRate());
        return cv;
    }



}
