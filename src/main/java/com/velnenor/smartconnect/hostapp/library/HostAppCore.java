package com.velnenor.smartconnect.hostapp.library;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.smartconnect.hostapp.library.config.DeviceConfig;
import com.velnenor.smartconnect.hostapp.library.config.HostAppConfig;
import com.velnenor.smartconnect.hostapp.library.control.ControlCallback;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.library.sensor.SensorCallback;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

/**
 * Application class that stores device specific information.
 */
public abstract class HostAppCore extends Application
        implements HostAppRegistrationCallBack{

    /**
     * Key under which the device id is persisted; changing it orphans ids already stored by
     * earlier runs.
     */
    private static String PREFERENCE_SC_DEVICE_ID = "preference_smart_connect_device_id";

    private String mDeviceAddress;
    /**
     * -1 means "not set in memory"; getSmartConnectDeviceId then falls back to shared preferences,
     * which use the same sentinel.
     */
    private long mDeviceId = -1;
    private boolean mViaNfc;
    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate() {
        // Logging is initialized before anything else so later steps can log through HostAppLog.
        super.onCreate();
        //make sure the logging is initialized properly before using
        HostAppLog.initHostAppLog(this);
        //Shared preferences are used to store the device id
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Subclasses must return a non-null config here; startup fails fast otherwise.
        HostAppConfig hostAppConfig = getHostAppConfig();

        if (hostAppConfig == null) {
            throw new NullPointerException("HostAppConfig is null");
        }

        // Registration is attempted only when SmartConnect is installed and meets the config's
        // minimum version code; otherwise no registration callback is made at all.
        if (SmartConnectUtils.isSmartConnectInstalled(getApplicationContext())
                && SmartConnectUtils.isSmartConnectCompatible(getApplicationContext(), hostAppConfig.getSmartConnectMinVersionCode())
        ) {

            // Registers when the package is unknown to SmartConnect or the device config version
            // requires an update; an already current registration reports success directly.
            if (!SmartConnectUtils.isHostAppRegistered(getApplicationContext(), hostAppConfig.getHostAppPackageName(getApplicationContext()))
                    || SmartConnectUtils.isRegistrationUpdateNeeded(getApplicationContext(), getDeviceConfigVersion())) {

                // This object is passed as the callback, so onHostAppRegistration is invoked once
                // registration finishes.
                SmartConnectUtils.registerHostApp(this, getHostAppConfig(), getDeviceConfig(), getDeviceConfigVersion(), this);
            } else {
                onHostAppRegistration(true);
            }
        }



    }

    /**
     * Gets the Bluetooth address for the device.
     *
     * @return The Bluetooth address for the current device
     */
    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Sets the bluetooth address for the current device.
     *
     * @param address The address of the current device
     */
    public void setDeviceAddress(String address) {
        mDeviceAddress = address;
    }

    /**
     * Returns the id of the current device.
     * @return Device id or -1 if it is not set.
     */
    public long getSmartConnectDeviceId() {
        // A stored value of -1 is indistinguishable from "never set", so the preference is read
        // again on every call until a real id is set.
        if (mDeviceId == -1) {
            //Fall back to the value stored in shared preferences.
            mDeviceId = mSharedPreferences.getLong(PREFERENCE_SC_DEVICE_ID, -1);
        }
        return mDeviceId;
    }

    /**
     * Sets the device id for the accessory with the current device address.
     * @param deviceId The accessory id to set
     */
    public void setDeviceId(long deviceId) {
        // The in-memory id is updated at once; apply() writes the preference asynchronously.
        mDeviceId = deviceId;
        //Persist the id in shared preferences.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREFERENCE_SC_DEVICE_ID, deviceId).apply();
    }

    /**
     * Gets the value if the app was launched via NFC.
     *
     * @return True if app was launched via NFC.
     */
    public boolean getStartedViaNfc() {
        return mViaNfc;
    }

    /**
     * Sets the value to notify if this application was started via NFC.
     *
     * @param via Set True if it was started via NFC, otherwise False.
     */
    public void setStartedViaNfc(boolean via) {
        mViaNfc = via;
    }

    /**
     * Called more than once during onCreate, so implementations should return consistent results.
     */
    public abstract HostAppConfig getHostAppConfig();
    public abstract DeviceConfig getDeviceConfig();
    public abstract int getDeviceConfigVersion();
    public abstract SensorCallback getSensorCallback();
    public abstract ControlCallback getControlCallback();
    public abstract ExtensionManager getExtensionManager();

}
