package com.velnenor.smartconnect.hostapp.library.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.smartconnect.hostapp.library.HostAppRegistrationCallBack;
import com.velnenor.smartconnect.hostapp.library.config.DeviceCapabilityConfig;
import com.velnenor.smartconnect.hostapp.library.config.DeviceConfig;
import com.velnenor.smartconnect.hostapp.library.config.HostAppConfig;
import com.velnenor.smartconnect.hostapp.library.config.InputConfig;
import com.velnenor.smartconnect.hostapp.library.config.SensorConfig;
import com.velnenor.smartconnect.hostapp.library.config.SensorTypeConfig;
import com.velnenor.smartconnect.hostapp.library.config.TapConfig;

import java.lang.ref.WeakReference;

/**
 * Task responsible for registering the Host application.
 */
class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

    /** Reference of {@link com.velnenor.smartconnect.hostapp.library.HostAppRegistrationCallBack} */
    private WeakReference<HostAppRegistrationCallBack> mWeakCallBack = null;

    /** {@link Context} for this component. */
    private Context mContext = null;

    /** {@link ContentResolver} for this component. */
    private ContentResolver mContentResolver = null;

    /** {@link com.velnenor.smartconnect.hostapp.library.config.HostAppConfig} */
    private HostAppConfig mHostAppConfig = null;

    /** {@link com.velnenor.smartconnect.hostapp.library.config.DeviceConfig} */
    private DeviceConfig mDeviceConfig = null;

    /**
     * Stays -1 until set by the constructor; it is saved to preferences after the task finishes,
     * if registration succeeded.
     */
    private int mConfigVersion = -1;

    /**
     * Creates the registration task.
     *
     * @param context Application context, not null.
     * @param hostAppConfig not null.
     * @param deviceConfig not null.
     * @param configVersion The version of the configuration file supplied.
     * @param hostAppRegCallBack optional.
     *
     */
    public RegistrationTask(final Context context,
                            final HostAppConfig hostAppConfig,
                            final DeviceConfig deviceConfig,
                            final int configVersion,
                            final HostAppRegistrationCallBack hostAppRegCallBack) {
        // Held weakly so that a pending task does not keep the caller alive; if the callback has
        // been collected by the time the task finishes, no result is delivered.
        mWeakCallBack = new WeakReference<>(hostAppRegCallBack);
        mHostAppConfig = hostAppConfig;
        mDeviceConfig = deviceConfig;
        // The resolver is taken once here and reused for every query and insert made on the
        // background thread.
        mContentResolver = context.getContentResolver();
        mContext = context;
        mConfigVersion = configVersion;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // Starts as false, so an early SecurityException makes the whole registration report
        // failure.
        boolean regResult = false;
        try {
            int hostAppId = insertHostAppValues();
            // Device rows are only written once a host app row exists, because every device row
            // carries its host app id.
            if (hostAppId >= 0) {
                regResult = insertDeviceValues(hostAppId);
            } else {
                HostAppLog.d("Failed to register host application");
            }
        } catch (final SecurityException e) {
            // A SecurityException from any provider call ends the whole registration; rows already
            // inserted are kept, so a retry will look them up rather than add them again.
            HostAppLog.d("Do not have permission to query the Smart Connect "
                    + "registration database. Please check that the correct permission is included "
                    + "in the Android Manifest and that the host application is signed with the "
                    + "correct key.");
        }
        return regResult;
    }

    @Override
    protected void onPostExecute(final Boolean regResult) {
        // Runs on the main thread after doInBackground, so the callback is called on the UI
        // thread.
        super.onPostExecute(regResult);
        HostAppRegistrationCallBack hostAppRegistrationCallBack = mWeakCallBack.get();
        if (hostAppRegistrationCallBack != null) {
            hostAppRegistrationCallBack.onHostAppRegistration(regResult);
        }
        // The config version is stored only when regResult is true, so isRegistrationUpdateNeeded
        // keeps returning true for this version and a failed registration is tried again.
        if (regResult) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            prefs.edit()
                 .putInt(SmartConnectConstants.CONFIGURATION_VERSION_KEY, mConfigVersion)
                 .apply();
        }
    }

    /**
     * Insert the value to HostApp table and return the ID.
     *
     * @return The HostApp id or -1 if something went wrong.
     * @throws SecurityException in case
     */
    private int insertHostAppValues() throws SecurityException {
        // Look up before inserting so that running the task again reuses the existing row instead
        // of making a duplicate for the same package.
        int hostAppID = getID(Registration.HostApp.URI,
                generateSelectStatement("packageName"),
                new String[]{mHostAppConfig.getHostAppPackageName(mContext)});
        if (hostAppID < 0) {
            hostAppID = insertValues(Registration.HostApp.URI, mHostAppConfig.getContentValues(mContext));
            if (hostAppID < 0) {
                HostAppLog.d("Failed to register host application values");
            }
        }
        return hostAppID;

    }

    /**
     * Insert device values in SC database.
     *
     * @param hostAppId in SC database of the registering hostApp
     * @return true if ok insertion detected else false.
     * @throws SecurityException in case
     */
    private boolean insertDeviceValues(final int hostAppId) throws SecurityException {
        // Every flag starts as true, so a section with no config counts as successful; only a
        // section that was attempted and failed makes the result false.
        boolean devSuccess = true;
        boolean displaySuccess = true;
        boolean sensorSuccess = true;
        boolean inputSuccess = true;
        boolean btSuccess = true;
        boolean capsSuccess = true;
        boolean tapSuccess = true;

        // The device is matched on the host app id together with all four identifying fields, so
        // changing any one of them in the config creates a new device row instead of updating the
        // old one.
        int deviceID = getID(Registration.Device.URI,
                generateSelectStatement("hostAppId", "model", "type", "marketingName", "vendor"),
                new String[]{String.valueOf(hostAppId),
                    mDeviceConfig.getModel(),
                    mDeviceConfig.getType(),
                    mDeviceConfig.getMarketingName(),
                    mDeviceConfig.getVendor()});

        if (deviceID < 0) {
            deviceID = insertValues(Registration.Device.URI, mDeviceConfig.getContentValues(hostAppId));
        }

        // All later sections depend on a valid deviceID; if the device row could not be found or
        // made, none of them is attempted.
        if (deviceID >= 0) {
            // Display config
            if (mDeviceConfig.getDisplayConfig() != null) {
                displaySuccess = insertDisplayValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No display config found, skipping display registration");
            }
            // Sensor configs
            if (mDeviceConfig.getSensorConfigs() != null) {
                sensorSuccess = insertSensorValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No sensor configs found, skipping sensor registration");
            }
            // Input configs
            if (mDeviceConfig.getInputConfigs() != null) {
                inputSuccess = insertInputValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No input configs found, skipping input registration");
            }
            // Bluetooth config
            if (mDeviceConfig.getBluetoothConfig() != null) {
                btSuccess = insertBluetoothValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No bluetooth config found, skipping bluetooth registration");
            }
            // Device Capabilities
            if (mDeviceConfig.getDeviceCapabilityConfig() != null) {
                capsSuccess = insertDeviceCapabilityValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No capabilities config found, skipping capability registration");
            }
            // Taps
            if (mDeviceConfig.getTapConfigs() != null) {
                tapSuccess = insertTapValues(mDeviceConfig, deviceID);
            } else {
                HostAppLog.d("No tap config found, skipping tap registration");
            }
        } else {
            HostAppLog.d("Failed to register device with marketing name: " + mDeviceConfig.getMarketingName());
            devSuccess = false;
        }
        // Every section always runs, even after an earlier one fails, so one failing section does
        // not stop the others from being registered.
        return devSuccess
                && displaySuccess
                && sensorSuccess
                && inputSuccess
                && btSuccess
                && capsSuccess
                && tapSuccess;
    }

    /**
     * Insert sensor values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the sensors with
     * @return true if ok insertion detected.
     * @throws SecurityException in case
     */
    private boolean insertSensorValues(final DeviceConfig deviceConfig, final int deviceID)
            throws SecurityException {
        boolean success = true;

        // The sensor type is resolved first because each sensor row references it by id.
        for (SensorConfig sensorConfig: deviceConfig.getSensorConfigs()) {
            int sensorTypeId = insertSensorTypeValues(sensorConfig.getSensorTypeConfig());
            // This tests for > 0 while other places test for >= 0, so an id of 0 is treated as a
            // failure here.
            if (sensorTypeId > 0) {
                int sensorID = getID(Registration.Sensor.URI,
                        generateSelectStatement("deviceId", "sensorTypeId", "sensorId", "name"),
                        new String[]{String.valueOf(deviceID), String.valueOf(sensorTypeId),
                                String.valueOf(sensorConfig.getId()), sensorConfig.getName()});
                // A sensor is matched on device, type, id and name; a sensor that differs in any
                // of these gets a new row.
                if (sensorID < 0) {
                    sensorID = insertValues(Registration.Sensor.URI, sensorConfig.getContentValues(deviceID, sensorTypeId));
                }
                if (sensorID < 0) {
                    HostAppLog.d("Failed to register sensor with name: " + sensorConfig.getName()
                            + " for device with marketing name: " + deviceConfig.getMarketingName());
                    success = false;
                }
            } else {
                // Failure to get the sensor type is already logged in insertSensorTypeValues, so
                // nothing more is logged here.
                success = false;
            }

        }
        return success;
    }

    /**
     * Insert sensor type value in SC database.
     *
     * @param sensorTypeConfig None null.
     * @return The sensor type id or -1 if something went wrong.
     */
    private int insertSensorTypeValues(final SensorTypeConfig sensorTypeConfig) {
        // Sensor types are shared across devices and matched only on type and the delicate-data
        // flag, written as "1" or "0" so the text compares with the stored integer.
        int sensorTypeId = getID(Registration.SensorType.URI,
                generateSelectStatement("type", "delicate_data"),
                new String[]{sensorTypeConfig.getType(), sensorTypeConfig.hasDelicateData() ? "1" : "0"});
        if (sensorTypeId < 0) {
            sensorTypeId = insertValues(Registration.SensorType.URI, sensorTypeConfig.getContentValues());
        }
        if (sensorTypeId < 0) {
            HostAppLog.d("Failed to register sensor type, type: %s", sensorTypeConfig.getType());
        }
        return sensorTypeId;
    }

    /**
     * Insert input values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the inputs with
     * @return true if ok insertion detected.
     * @throws SecurityException in case
     */
    private boolean insertInputValues(final DeviceConfig deviceConfig, final int deviceID)
            throws SecurityException  {
        boolean success = true;

        for (InputConfig inputConfig: deviceConfig.getInputConfigs()) {
            // Stays -1 when the key pad cannot be resolved, so the failure test below catches that
            // case too.
            int inputID = -1;
            // Key pads are looked up by type alone, so inputs of the same type share one key pad
            // row.
            int keyPadID = getID(Registration.KeyPad.URI, "type = ? ", new String[]{inputConfig.getType()});
            if (keyPadID < 0) {
                keyPadID = insertValues(Registration.KeyPad.URI, inputConfig.getKeyPadContentValues(mContext));
            }
            // As with sensor types, a key pad id of 0 is treated as unresolved here.
            if (keyPadID > 0) {
                inputID = getID(Registration.Input.URI,
                                generateSelectStatement("deviceId", "keyPadId", "enabled"),
                                new String[]{String.valueOf(deviceID), String.valueOf(keyPadID), inputConfig.isEnabled() ? "1" : "0"});
                if (inputID < 0) {
                    inputID = insertValues(Registration.Input.URI, inputConfig.getInputContentValues(deviceID, keyPadID));
                }
            }
            if (keyPadID < 0 || inputID < 0) {
                HostAppLog.d("Failed to register input with type:" + inputConfig.getType() + " for device with marketing name: " + deviceConfig.getMarketingName());
                success = false;
            }

        }
        return success;
    }

    /**
     * Insert display values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the sensors with
     * @return true if ok insertion detected.
     * @throws SecurityException in case
     */
    private boolean insertDisplayValues(final DeviceConfig deviceConfig, final int deviceID)
            throws SecurityException {
        // One display per device: an existing display row for the device is reused as it is, even
        // if the display config has changed.
        boolean success = false;

        int displayID = getID(Registration.Display.URI, "deviceId = ? ", new String[]{String.valueOf(deviceID)});
        if (displayID < 0) {
            displayID = insertValues(Registration.Display.URI, deviceConfig.getDisplayConfig().getContentValues(deviceID));
        }
        if (displayID < 0) {
            HostAppLog.d("Failed to register display for device with marketing name: " + deviceConfig.getMarketingName());
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Insert bluetooth values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the sensors with
     * @return true if ok insertion detected.
     */
    private boolean insertBluetoothValues(final DeviceConfig deviceConfig, final int deviceID) {
        boolean success = false;

        // One bluetooth row per device: an existing row is kept unchanged, and the address is
        // changed only through updateMacAddressRegistration.
        int btID = getID(DeviceInfo.Bluetooth.URI, "deviceId = ? ", new String[]{String.valueOf(deviceID)});
        if (btID < 0) {
            btID = insertValues(DeviceInfo.Bluetooth.URI, deviceConfig.getBluetoothConfig().getContentValues(deviceID));
        }
        if (btID < 0) {
            HostAppLog.d("Failed to register bluetooth for device with marketing name: " + deviceConfig.getMarketingName());
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Insert devices caps values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the sensors with
     * @return true if ok insertion detected.
     */
    private boolean insertDeviceCapabilityValues(final DeviceConfig deviceConfig, final int deviceID) {
        DeviceCapabilityConfig[] caps = deviceConfig.getDeviceCapabilityConfig();
        // The result is true if at least one capability was registered; with an empty array it
        // stays false and the section counts as failed.
        boolean result = false;
        for (DeviceCapabilityConfig cap:caps) {
            // Capabilities are matched on the device together with the capability value, so each
            // value gets at most one row per device.
            int capsID = getID(DeviceInfo.DeviceCapability.URI, "deviceId = ? AND capability = ?", new String[]{String.valueOf(deviceID), String.valueOf(cap.getCapability())});
            if (capsID < 0) {
                capsID = insertValues(DeviceInfo.DeviceCapability.URI, cap.getContentValues(deviceID));
            }
            if (capsID >= 0) {
                result = true;
            }
        }
        if (!result) {
            HostAppLog.d("Failed to register any device cap for device with marketing name: " + deviceConfig.getMarketingName());
        }

        return result;
    }

    /**
     * Insert taps values in SC database.
     *
     * @param deviceConfig None null
     * @param deviceID associating the sensors with
     * @return true if ok insertion detected.
     */
    private boolean insertTapValues(final DeviceConfig deviceConfig, final int deviceID) {
        // Same rule as capabilities: one successful tap is enough, and an empty tap array gives
        // false.
        boolean success = false;
        for (TapConfig tapConfig: deviceConfig.getTapConfigs()) {
            int tapID = getID(Registration.Tap.URI, generateSelectStatement("deviceId", "action"),
                    new String[]{String.valueOf(deviceID), String.valueOf(tapConfig.getAction())});
            if (tapID < 0) {
                tapID = insertValues(Registration.Tap.URI, tapConfig.getContentValues(deviceID));
            }
            if (tapID >= 0) {
                success = true;
            }
            // This check runs inside the loop, so the message may be logged once for each failing
            // tap until one succeeds.
            if (!success) {
                HostAppLog.d("Failed to register any taps for device with marketing name : " + deviceConfig.getMarketingName());
            }
        }
        return success;
    }

    /**
     * Inserts values into SC content provider.
     *
     * @param insertUri SC content provider
     * @param contentValues Values to be inserted
     * @return id of inserted row.
     * @throws SecurityException in case
     */
    private int insertValues(final Uri insertUri,
                             final ContentValues contentValues) throws SecurityException {
        // This returns null when no provider answers the URI, for example when Smart Connect is
        // not installed; that case falls through to -1.
        ContentProviderClient client = mContentResolver.acquireContentProviderClient(insertUri);
        if (client != null) {
            try {
                Uri rowUri = client.insert(insertUri, contentValues);
                // The provider's returned row URI is queried again to read back its _id, so an id
                // is returned only if that row can be read.
                return getID(rowUri, null, null);
            } catch (final Exception exception) {
                HostAppLog.d("Exception while inserting in Smart Connect");
            } finally {
                // The client is released on every path after it has been acquired.
                client.release();
            }
        }

        return -1;
    }

    /**
     * Retrieves the ID from SC database.
     *
     * @param queryUri SC content provider
     * @param selectionStatement Selection statement
     * @param selectionArguments Selection arguments
     * @return ID
     * @throws SecurityException in case
     */
    private int getID(final Uri queryUri,
                      final String selectionStatement,
                      final String[] selectionArguments) throws SecurityException {

        Cursor cursor = null;
        ContentProviderClient client = null;
        try {
            client = mContentResolver.acquireContentProviderClient(queryUri);
            if (client == null) {
                return -1;
            }
            cursor = client.query(queryUri,
                    new String[] {"_id"},
                    selectionStatement,
                    selectionArguments,
                    null);
            // Only the first matching row is used; if several rows match, which id is returned
            // depends on the provider's order.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (final Exception exception) {
            HostAppLog.d("Exception while querying Smart Connect", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
        return -1;
    }

    /**
     * Generates a SQL statement string for querying Smart Connect using :&lt;columnName&gt;
     * as where clause.
     *
     * @param columnName Column name.
     * @param otherColumnNames Other columns name, optional.
     * @return well formatted selection statement.
     */
    private String generateSelectStatement(String columnName, String...otherColumnNames) {
        StringBuilder stringBuilder = new StringBuilder();
        // The first column is taken separately so that the clause always names at least one
        // column.
        String[] columnNames = new String[otherColumnNames.length + 1];
        columnNames[0] = columnName;
        // For example, ("deviceId", "action") gives "deviceId = ? AND action = ? ", one
        // placeholder per column, in the order the argument arrays must follow.
        System.arraycopy(otherColumnNames, 0, columnNames, 1, otherColumnNames.length);
        for (String curColumn : columnNames) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" AND ");
            }
            stringBuilder.append(curColumn)
                    .append(" = ? ");
        }

        return stringBuilder.toString();
    }
}
