package com.velnenor.smartconnect.hostapp.library.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.smartconnect.hostapp.library.HostAppRegistrationCallBack;
import com.velnenor.smartconnect.hostapp.library.config.DeviceConfig;
import com.velnenor.smartconnect.hostapp.library.config.HostAppConfig;

/**
 * Smart Connect utility methods.
 */
public class SmartConnectUtils {

    /**
     * Checks if Smart Connect is installed.
     *
     * @param context Context from which to check
     * @return true if Smart Connect exists, false otherwise
     */
    public static boolean isSmartConnectInstalled(final Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Installed is assumed unless the package manager reports that the name is not found.
        boolean scInstalled = true;
        try {
            packageManager.getPackageInfo(SmartConnectConstants.SMARTCONNECT_PKG_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            scInstalled = false;
        }
        return scInstalled;
    }

    /**
     * Will be true if the version of Smart Connect is equal to or greater than
     * the specified minimum version code.
     *
     * @param context Application context.
     * @param minVersion If == 0 the default value for SC_VERSION_CODE will be used.
     * @return true if the version of Smart Connect is equal to or greater than
     * the specified minimum version code.
     */
    public static boolean isSmartConnectCompatible(final Context context, final int minVersion) {
        boolean compatible = false;
        int version = SmartConnectConstants.SMARTCONNECT_VERSION_CODE;
        // A minVersion of 0 means the built-in minimum version; any other value, even a negative
        // one, replaces it.
        if (0 != minVersion) {
            version = minVersion;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageinfo = pm.getPackageInfo(SmartConnectConstants.SMARTCONNECT_PKG_NAME, 0);
            // For example, with the default minimum 50408, versionCode 50408 is compatible and
            // 50407 is not.
            if (packageinfo.versionCode >= version) {
                compatible = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            HostAppLog.d("Unable to check if Smart Connect is compatible, because "
                    + "Smart Connect is not installed.");
        }
        return compatible;
    }

    /**
     * Returns true if the current configuration version is greater than the
     * stored configuration version, otherwise false.
     *
     * @param context Application context
     * @param currentConfigurationVersion The version of the configuration file
     *                 supplied within application.
     * @return boolean
     */
    public static boolean isRegistrationUpdateNeeded(final Context context ,
                                                     final int currentConfigurationVersion) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The default is -1 when nothing is stored, so any version of 0 or more triggers the first
        // registration.
        final int oldConfigurationVersion = prefs.getInt(SmartConnectConstants
                                        .CONFIGURATION_VERSION_KEY, SmartConnectConstants.DEFAULT_CONFIGURATION_VALUE);
        if (currentConfigurationVersion > oldConfigurationVersion) {
            return true;
        }
        return false;
    }

    /**
     * Will be true if the {@link com.velnenor.smartconnect.hostapp.library.config.HostAppConfig}
     * is already registered in Smart Connect database.
     *
     * @param context Application context.
     * @param packageName android package name.
     * @return true if the host app is already registered.
     */
    public static boolean isHostAppRegistered(final Context context, final String packageName) {
        boolean registered = false;
        ContentResolver contentResolver = context.getContentResolver();
        Uri registrationURI = Registration.HostApp.URI;
        Cursor cursor = null;
        try {
            // Registration is judged by the host app row alone; its devices and sensors are not
            // checked.
            cursor = contentResolver.query(registrationURI, new String[] {"_id"},
                    "packageName =?" , new String[]{ packageName }, null);
            if (cursor != null && cursor.getCount() > 0) {
              registered = true;
            }
        } catch (final SecurityException e) {
           HostAppLog.d("Do not have permission to query the Smart Connect "
                   + "registration database. Please check that the correct permission is included "
                   + "in the Android Manifest and that the host application is signed with the "
                   + "correct key.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
         return registered;
    }

    /**
     * Get a {@link ContentProviderClient} for the specified uri.
     *
     * @param context application context
     * @param uri uri to specify provider
     * @return ContentProviderClient, null if failed to get one
     */
    public static ContentProviderClient getContentProviderClient(final Context context,
                                                                 final Uri uri) {
        ContentProviderClient client = null;
        try {
            // An unstable client is used so that a crash of the provider process does not also
            // take down this process.
            client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        } catch (Exception e) {
            HostAppLog.d("Exception while trying uri %s", uri);
        }
        return client;
    }

    /**
     * Registration of the Host Application {@link HostAppConfig} settings and the set of sub
     * accessories defined in the {@link DeviceConfig}.
     *
     * @param context Application context.
     * @param hostAppConfig  The host application configuration.
     * @param deviceConfig The device configuration.
     * @param configVersion The version of the configuration supplied in the host application.
     * @param hostAppRegistrationCallBack {@link com.velnenor.smartconnect.hostapp.library.HostAppRegistrationCallBack}
     *
     *@throws IllegalArgumentException if context, hostAppConfig or deviceConfig is null.
     */
    public static void registerHostApp(final Context context,
                                       final HostAppConfig hostAppConfig,
                                       final DeviceConfig deviceConfig,
                                       final int configVersion,
                                       final HostAppRegistrationCallBack hostAppRegistrationCallBack) {
        if (context == null) {
            throw new IllegalArgumentException("Context is not allowed to be null");
        }
        if (hostAppConfig == null) {
            throw new IllegalArgumentException("Host application config is not allowed to be null");
        }
        if (deviceConfig == null) {
            throw new IllegalArgumentException("Device config is not allowed to be null");
        }

        // Registration runs off the main thread; the result only reaches the caller through the
        // callback.
        RegistrationTask registrationTask = new RegistrationTask(context, hostAppConfig, deviceConfig,  configVersion, hostAppRegistrationCallBack);
        registrationTask.execute();
    }

    /**
     * Create intent to launch the device page based on supplied parameters.
     *
     * @param deviceId The device SC database id.
     * @return The {@link Intent} for the device page
     */
    public static Intent createDevicePageIntent( final long deviceId) {

        Intent dpIntent = new Intent(SmartConnectConstants.LAUNCH_DEVICEPAGE_ACTION);
        dpIntent.setComponent( SmartConnectConstants.SMARTCONNECT_DEVICE_PAGE_COMPONENTNAME);
        dpIntent.putExtra(SmartConnectConstants.EXTRA_SC_ACC_ID, deviceId);
        // NEW_TASK is needed because callers may start this intent from a non-activity context.
        dpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return dpIntent;
    }

    /**
     * Fetches the currently registered extensions for a given host app.
     * @param context
     * @param hostAppPackageName
     *
     * @return Cursor containing the extensions.
     */
    public static Cursor getRegisteredExtensions(Context context, String hostAppPackageName) {
        Cursor c = null;
        // Query Smart Connect and check what extensions are registered to the host app.

        ContentProviderClient contentProviderClient = SmartConnectUtils
                .getContentProviderClient(context, SmartConnectConstants.RAW_QUERY_URI);

        if (contentProviderClient != null) {
            String query = "SELECT * FROM "
                    + SmartConnectConstants.EXTENSION_TABLE_NAME
                    + " LEFT JOIN "
                    + SmartConnectConstants.REGISTRATION_TABLE_NAME
                    + " ON extension._id=registration.extensionId"
                    + " WHERE registration.hostAppPackageName=?";
            String[] selectionArgs = new String[]{hostAppPackageName};

            try {
                // If the query succeeds, the caller owns the returned cursor and must close it;
                // null means the client or the query failed.
                c = contentProviderClient.query(SmartConnectConstants.RAW_QUERY_URI, null,
                        query, selectionArgs, null);
            } catch (Exception e) {
                HostAppLog.d("Failed querying for extensions", e);
            } finally {
                // Releasing the client right after the query means the returned cursor is read
                // after the client has been released.
                contentProviderClient.release();
            }
        }

        return c;
    }

    /**
     * The LEFT JOIN means a host app with no device gives a row with a null _id, and getLong then
     * returns 0; if there is no host app row at all, the result is -1.
     */
    private static long getDeviceId(Context context, String hostAppPackageName) {
        long deviceId = -1;
        String query = "SELECT device._id FROM "
                + SmartConnectConstants.HOST_APPLICATION_TABLE_NAME
                + " LEFT JOIN " + SmartConnectConstants.DEVICE_TABLE_NAME
                + " ON host_application._id=device.hostAppId"
                + " WHERE host_application.packageName=?";
        String[] selectionArgs = new String[]{hostAppPackageName};

        Cursor c = context.getContentResolver().query(SmartConnectConstants.RAW_QUERY_URI, null,
                query, selectionArgs, null);
        if (c != null) {
            // Only the first device found for the host app is used.
            if (c.moveToFirst()) {
                deviceId = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
            c.close();
        }
        return deviceId;
    }

    /**
     * Updates registration to indicate if accessory is currently connected or not.
     * @param context
     * @param hostAppPackageName
     * @param isConnected
     * @return Number of rows affected
     */
    public static int updateConnectionRegistration(Context context, String hostAppPackageName, boolean isConnected) {
        int rowsUpdated = 0;

        try {
            // If no device is found, the id -1 matches no row, so the update just returns 0.
            long deviceId = getDeviceId(context,  hostAppPackageName);

            ContentValues values = new ContentValues();
            values.put("accessory_connected", isConnected ? 1 : 0);
            String selection = "_id=?";
            String[] selectionArgs = new String[]{String.valueOf(deviceId)};
            rowsUpdated = context.getContentResolver().update(Registration.Device.URI, values,
                    selection, selectionArgs);
            HostAppLog.d("Set accessory connection status. Connected: %b", isConnected);
        } catch (RuntimeException e) {
            HostAppLog.d("Failed setting accessory connection status.", e);
        }
        return rowsUpdated;
    }

    /**
     * Updates registration to indicate if the Smart Connect accessory has a new MAC address or not.
     *
     * @param context
     * @param hostAppPackageName
     * @param macAddress String containing the new MAC address
     * @return Number of rows affected
     */
    public static int updateMacAddressRegistration(Context context, String hostAppPackageName, String macAddress) {
        int rowsUpdated = 0;

        try {
            long deviceId = getDeviceId(context, hostAppPackageName);

            ContentValues values = new ContentValues();
            values.put("address", macAddress);
            // The address!=? condition skips rows that already hold this address, so an unchanged
            // address reports 0 rows updated.
            String selection = "deviceId=? AND address!=?";
            String[] selectionArgs = new String[]{String.valueOf(deviceId), macAddress};
            rowsUpdated = context.getContentResolver().update(DeviceInfo.Bluetooth.URI, values,
                    selection, selectionArgs);
            HostAppLog.d("Set accessory mac address to: %s", macAddress);
        } catch (RuntimeException e) {
            HostAppLog.d("Failed setting accessory mac address.", e);
        }
        return rowsUpdated;
    }

    /**
     * This method fills the extras of the intent with the needed information for SC to correctly
     * display battery status of some application.
     *
     * @param context
     * @param batteryLevel Level of the battery between 0 and maxLevel.
     * @param maxBatteryLevel Maximum battery value that this device can have.
     * @param deviceAddress The address of the application provided in the DeviceConfig.
     */
    public static void sendBatteryStatus(Context context, int batteryLevel, int maxBatteryLevel,
                                         String deviceAddress) {

        // The send time is added to the broadcast so the receiver knows when the level was read.
        long time = System.currentTimeMillis();
        HostAppLog.d("SmartConnectUtils: Battery Info sent to SmartConnect. \n "
                        + "Battery Level = %d \n "
                        + "Battery Max Level = %d \n "
                        + "Device Address = %s \n "
                        + "Timestamp = %d",
                batteryLevel, maxBatteryLevel, deviceAddress, time
        );
        Intent batteryIntent = new Intent(SmartConnectConstants.Battery.ACTION_BATTERY_STATUS);
        batteryIntent.setComponent(SmartConnectConstants.Battery.BATTERY_RECEIVER_COMPONENT);
        batteryIntent.putExtra(SmartConnectConstants.Battery.EXTRA_BATTERY_LEVEL, batteryLevel);
        batteryIntent.putExtra(SmartConnectConstants.Battery.EXTRA_MAX_BATTERY_LEVEL, maxBatteryLevel);
        batteryIntent.putExtra(SmartConnectConstants.EXTRA_SC_ACC_ADDRESS, deviceAddress);
        batteryIntent.putExtra(SmartConnectConstants.Battery.EXTRA_BATTERY_TIME_STAMP, time);
        context.sendBroadcast(batteryIntent);
    }

}
