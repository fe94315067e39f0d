/*
 * Writes diagnostic dumps to the debug log through HostAppLog: phone and Bluetooth details, the
 * accessory's state read from the EllisAppCore application object, and every row of the
 * LifeLogProvider content. It also creates or removes a marker file named by DEBUG_FILE and calls
 * HostAppLog.initHostAppLog after a change. All methods are static and share no state beyond that
 * file name. dumpEllisInfo needs the context's application object to be an EllisAppCore, or the
 * cast throws ClassCastException.
 */
package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogProvider;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for dumping device and app info.
 */
public class DebugUtils {

    /**
     * The debug filename.
     */
    private static final String DEBUG_FILE = "hostapp_debug";

    /**
     * Dumps information about the phone to the log.
     * 
     * @param context The context.
     */
    @SuppressWarnings("deprecation")
    public static void dumpPhoneInfo(Context context) {
        HostAppLog.d("!!!!!!!!!!!!!!!!!!!!!! PHONE INFO DUMP !!!!!!!!!!!!!!!!!!!!!!");
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        BluetoothManager btManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        // getAdapter returns null on devices without Bluetooth, and then the MAC line is skipped.
        if (btAdapter != null) {
            HostAppLog.d("Bluetooth MAC address: %s", btAdapter.getAddress());
        }
        HostAppLog.d("Host app version: %s", Utils.getHostAppVersion(context));
        // Logged with %d because SDK_INT is an int API level, unlike the String fields that
        // follow.
        HostAppLog.d("Android version: %d", Build.VERSION.SDK_INT);
        HostAppLog.d("Changelist number: %s", Build.VERSION.INCREMENTAL);
        HostAppLog.d("Board name: %s", Build.BOARD);
        HostAppLog.d("Device name: %s", Build.DEVICE);
        HostAppLog.d("Hardware name: %s", Build.HARDWARE);
        HostAppLog.d("Model name: %s", Build.MODEL);
        HostAppLog.d("Product name: %s", Build.PRODUCT);
        HostAppLog.d("Serial number: %s", Build.SERIAL);
        HostAppLog.d("Build type: %s", Build.TYPE);
        HostAppLog.d("Build number: %s", Build.ID);

        // Skipped when getSystemService returned null for the telephony service.
        if (telephonyManager != null) {
            HostAppLog.d("IMEI: %s", telephonyManager.getDeviceId());
        }
    }

    /**
     * Dumps information about battery level, software versions and similar.
     * 
     * @param context The context.
     */
    public static void dumpEllisInfo(Context context) {
        EllisAppCore app = (EllisAppCore) context.getApplicationContext();
        HostAppLog.d("!!!!!!!!!!!!!!!!!!!!!! ELLIS INFO DUMP !!!!!!!!!!!!!!!!!!!!!!");
        HostAppLog.d("MAC address: %s", Utils.getDeviceMacAddress(context));
        int batLevel = app.getBatteryLevel();
        HostAppLog.d("Battery status: %d", batLevel);
        HostAppLog.d("Firmware version: %s", Utils.getDeviceFirmwareVersion(context));
        HostAppLog.d("Soft device version: %s", Utils.getDeviceSoftDeviceVersion(context));
        HostAppLog.d("Hardware sample: %s", Utils.getDeviceHardwareType(context));
        HostAppLog.d("Mode: %d", app.getMode());
        HostAppLog.d("Connected: %s", app.isConnected());
    }

    /**
     * Dumps information from the database.
     * 
     * @param context The context.
     */
    public static void dumpDBToLog(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver()
                    .query(LifeLogProvider.CONTENT_URI, null, null, null, null);
            // moveToFirst returns false for a result with no rows, so an empty cursor and a null
            // cursor both take the empty branch.
            if (c != null && c.moveToFirst()) {
                HostAppLog.d("!!!!!!!!!!!!!!!!!!!!!! DATABASE DUMP !!!!!!!!!!!!!!!!!!!!!!");
                HostAppLog.d(formatColumns(c.getColumnNames()));
                // Each getColumnIndexOrThrow throws IllegalArgumentException if its column is
                // absent. The catch below logs that case, after the header line has already been
                // written, so no rows are printed.
                int colId = c.getColumnIndexOrThrow("_id");
                int colTimestamp = c.getColumnIndexOrThrow("timestamp");
                int colIdentity = c.getColumnIndexOrThrow("identity");
                int colType = c.getColumnIndexOrThrow("activity_type");
                int colData = c.getColumnIndexOrThrow("activity_data");
                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row; a plain while on moveToNext would skip it. With three rows, three
                // lines are logged.
                do {
                    HostAppLog.d(c.getInt(colId) + "  |  " + c.getLong(colTimestamp) + "  |  "
                            + c.getString(colIdentity) + "  |  " + c.getInt(colType) + "  |  "
                            + c.getInt(colData));
                } while (c.moveToNext());
            } else {
                HostAppLog.d("!!!!!!!!!!!!!!!!!!!!!! DATABASE IS EMPTY !!!!!!!!!!!!!!!!!!!!!!");
            }
        } catch (IllegalArgumentException e) {
            HostAppLog.d("!!!!!!!!!!!!!!!!!!!!!! EXCEPTION WHEN FETCHING COLUMNS !!!!!!!!!!!!!!!!!!!!!!", e);
        } finally {
            // The finally block closes the cursor on every path, including after an
            // IllegalArgumentException.
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Creates or deletes the HostApp debug file.
     * 
     * @param context The context.
     * @param enabled <code>true</code> to add the file.
     */
    public static void setDebugFile(Context context, boolean enabled) {
        String state = Environment.getExternalStorageState();
        // When external storage is not mounted the method does nothing: no file is created or
        // deleted, the log is not reinitialised and no toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                // getFileStreamPath points into the app's private files directory. Only the
                // disabling branch uses this file.
                File internalFile = context.getFileStreamPath(DEBUG_FILE);
                File externalFile = new File(Environment.getExternalStorageDirectory(), DEBUG_FILE);
                if (enabled) {
                    // Creation is skipped when the external file already exists, so enabling twice
                    // neither reinitialises the log nor shows the toast again.
                    if (!externalFile.exists()) {
                        externalFile.createNewFile();
                        HostAppLog.initHostAppLog(context);
                        Toast.makeText(context, "Added debug file. Log is activated.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Disabling removes both the external and the internal copy, then
                    // reinitialises the log whether or not either file existed.
                    if (externalFile.exists()) {
                        externalFile.delete();
                    }
                    if (internalFile.exists()) {
                        internalFile.delete();
                    }
                    HostAppLog.initHostAppLog(context);
                }
            } catch (IOException e) {
                HostAppLog.d("IOException when creating the debug file", e);
            }
        }
    }

    /**
     * @param columns The columns to format.
     * @return A formatted string with the column names.
     */
    private static String formatColumns(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            // A separator goes before every name except the first, so {"a","b","c"} gives "a  |  b
            // |  c". An empty array gives an empty string.
            if (sb.length() > 0) {
                sb.append("  |  ");
            }
            sb.append(column);
        }
        return sb.toString();
    }
}
