/*
 * Keeps the application-wide state of one band connection and gives the host library its device
 * and host app configuration. Connection code reports changes through setConnectionState, setMode
 * and setCurrentBatteryLevel. Entering or leaving the mode the code calls application mode starts
 * or stops the active extension through the EllisExtensionManager singleton, which also serves as
 * the sensor, control and extension callback. A status notification is rebuilt from the current
 * mode and battery level. onCreate installs this object as the default uncaught exception handler,
 * which stops the connection service and then passes the crash to the previous handler.
 */
package com.velnenor.smartconnect.hostapp.ellis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.connection.BLEConnectionService;
import com.velnenor.smartconnect.hostapp.ellis.extension.EllisExtensionManager;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartconnect.hostapp.ellis.utils.DebugUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.EllisNotificationManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.HostAppCore;
import com.velnenor.smartconnect.hostapp.library.config.BluetoothConfig;
import com.velnenor.smartconnect.hostapp.library.config.DeviceCapabilityConfig;
import com.velnenor.smartconnect.hostapp.library.config.DeviceConfig;
import com.velnenor.smartconnect.hostapp.library.config.DisplayConfig;
import com.velnenor.smartconnect.hostapp.library.config.HostAppConfig;
import com.velnenor.smartconnect.hostapp.library.config.InputConfig;
import com.velnenor.smartconnect.hostapp.library.config.SensorConfig;
import com.velnenor.smartconnect.hostapp.library.config.SensorTypeConfig;
import com.velnenor.smartconnect.hostapp.library.config.TapConfig;
import com.velnenor.smartconnect.hostapp.library.control.ControlCallback;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.library.sensor.SensorCallback;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.ArrayList;

/**
 * The Class EllisAppCore
 */
public class EllisAppCore extends HostAppCore implements Thread.UncaughtExceptionHandler {

    /**
     * The ID for the foreground notification
     */
    public static final int FOREGROUND_NOTIFICATION_ID = R.string.app_name;
    /**
     * The device config version
     */
    private static final int CONFIG_VERSION = 0;
    /**
     * Whether the band is connected.
     */
    private boolean mConnected = false;
    /**
     * Whether the phone has NFC.
     */
    private boolean mNFCAvailable = false;
    /**
     * The connection change listener list.
     */
    private ArrayList<OnConnectionChangeListener> mConnectionChangeListenerList;
    /**
     * The current battery level
     */
    private int mCurrentBatteryLevel = 0;
    /**
     * The current status of ellis
     */
    private int mMode = -1;
    /**
     * The mode that was active before application mode was entered
     */
    private int mSavedMode = -1;

    /**
     * The auto night mode helper
     */
    private AutoNightModeHelper mAutoNightModeHelper;

    /**
     * The notification manager.
     */
    private NotificationManager mNotificationManager;

    /**
     * Created lazily by the first updateStatusNotification call and reused afterwards, so each
     * refresh only replaces its content, icons, priority and ticker.
     */
    private Notification.Builder mNotificationBuilder;

    /**
     * Read only by updateStatusNotification to decide whether the smart wake-up icon shows. It is
     * created in onCreate, so the notification must not be built before then.
     */
    private SmartWakeUpHelper mSmartWakeUpHelper;

    /**
     * The handler that was in place before onCreate replaced it; uncaughtException forwards every
     * crash to it after stopping the connection service.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * Interface OnConnectionChangeListener
     */
    public interface OnConnectionChangeListener {
        /**
         * Called when the connection changes
         * @param isConnected boolean
         */
        void onConnectionChange(boolean isConnected);
    }

    /**
     * Constructor
     */
    public EllisAppCore() {
        // A plain ArrayList changed only by the register and unregister methods; it allows
        // duplicates and keeps registration order.
        mConnectionChangeListenerList = new ArrayList<OnConnectionChangeListener>();
    }

    /**
     * Runs once at application start. The debug file is set up before super.onCreate, so it is
     * already configured while the base class initializes. The previous default exception handler
     * is read before this object replaces it, so crashes can still be passed along.
     */
    @Override
    public void onCreate() {

        DebugUtils.setDebugFile(this, getResources().getBoolean(R.bool.enable_debug_logging));
        super.onCreate();

        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // With readAgain false, defaults from the preferences XML are applied only when they have
        // not been applied before, so stored user choices are kept across restarts.
        PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);
        mAutoNightModeHelper = new AutoNightModeHelper(this);
        mSmartWakeUpHelper = new SmartWakeUpHelper(this);

        EllisNotificationManager.getInstance().init(this);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Checked once here; isNFCAvailable only returns this cached value.
        mNFCAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

        // A separate helper instance is created just to schedule the once-alarm disable at
        // startup.
        SmartWakeUpHelper helper = new SmartWakeUpHelper(this);
        helper.scheduleOnceAlarmDisable();

        GoogleAnalyticsManager.getInstance(this).initGoogleAnalytics();
    }

    @Override
    public HostAppConfig getHostAppConfig() {
        return HOST_APP_CONFIG;
    }

    @Override
    public DeviceConfig getDeviceConfig() {
        return DEVICE_CONFIG;
    }

    @Override
    public int getDeviceConfigVersion() {
        return CONFIG_VERSION;
    }

    /**
     * Called by the host library with the registration result. On failure it only logs and
     * returns. On success it broadcasts a register request, and FLAG_INCLUDE_STOPPED_PACKAGES lets
     * receivers in stopped packages get it too.
     */
    @Override
    public void onHostAppRegistration(boolean isRegistered) {
        if (isRegistered) {
            HostAppLog.d("Host app is registered");
        } else {
            HostAppLog.d("Something went wrong at startup, registration failed");
            return;
        }

        HostAppLog.d("Sending register request");
        Intent intent = new Intent("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    /**
     * Sets the connection state, <code>true</code> if connected to Ellis, else disconnected.
     * @param isConnected boolean
     */
    public void setConnectionState(final boolean isConnected) {
        // Disconnecting forces the mode to -1 before listeners run, so a band in application mode
        // also has its extension stopped. Listeners called below already see getMode() return -1.
        this.mConnected = isConnected;
        if (!mConnected) {
            setMode(-1);
        }
        /*
         * Notify all clients about the change in connection state.
         */
        for (final OnConnectionChangeListener listener : mConnectionChangeListenerList) {
            // Listeners run synchronously on the caller's thread in registration order. A listener
            // must not register or unregister during this call, because the for-each iterator
            // would then throw ConcurrentModificationException.
            listener.onConnectionChange(isConnected);
        }
    }

    /**
     * Returns the connection state for accessory.
     * @return boolean
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * @return whether or not nfc is available
     */
    public boolean isNFCAvailable() {
        return mNFCAvailable;
    }

    /**
     * @return current mode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * set current mode
     * @param newMode the new mode
     */
    public void setMode(int newMode) {
        // Only transitions matter. Moving into application mode from any other mode records the
        // old mode in mSavedMode and starts the extension. Moving out of it stops the extension
        // and cancels its timeout, and repeating the same mode changes nothing else. Example: DAY
        // then MEDIA saves DAY and starts the extension; MEDIA then -1 stops it, and mSavedMode
        // still holds DAY.
        EllisExtensionManager extensionManager =
                EllisExtensionManager.getInstance(this);

        // Mode 2 is application mode
        if (mMode != AHServiceProfile.ACCESSORY_MODE.MEDIA && newMode == AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            mSavedMode = mMode;
            extensionManager.startExtension();
        } else if (mMode == AHServiceProfile.ACCESSORY_MODE.MEDIA
                && newMode != AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            extensionManager.stopExtension();
            extensionManager.cancelExtensionTimeout();
        }

        // Assigned only after the checks above, since they compare against the previous mode.
        mMode = newMode;
    }

    /**
     * Saved mode.
     * @return integer representation of saved mode
     */
    public int getSavedMode() {
        // Never reset when application mode ends, so it holds the mode seen just before
        // application mode was last entered, or -1 if it never was.
        return mSavedMode;
    }

    /**
     * @return current battery level
     */
    public int getBatteryLevel() {
        return mCurrentBatteryLevel;
    }

    /**
     * set current battery level
     * @param batteryLevel the battery level
     */
    public void setCurrentBatteryLevel(final int batteryLevel) {
        // The level is always stored, but the notification is refreshed only when a mode is known.
        // -1 is the value set on disconnect, so this call never posts a status notification for a
        // disconnected band.
        mCurrentBatteryLevel = batteryLevel;
        if (mMode != -1) {
            updateStatusNotification();
        }
    }

    /**
     * Registers a listener to be called when connection changes.
     * @param listener OnConnectionChangeListener
     */
    public void registerConnectionChangeListener(final OnConnectionChangeListener listener) {
        // There is no duplicate check; registering the same listener twice makes it fire twice per
        // change.
        mConnectionChangeListenerList.add(listener);
    }

    /**
     * Unregisters a previously registered listener on connection status.
     * @param listener OnConnectionChangeListener
     */
    public void unregisterConnectionChangeListener(
            final OnConnectionChangeListener listener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice needs
        // two calls; removing one that was never added does nothing.
        mConnectionChangeListenerList.remove(listener);
    }

    /**
     * The Constant DEVICE_CONFIG.
     */
    private final DeviceConfig DEVICE_CONFIG = new DeviceConfig() {

        // The device description is an instance field rather than static so getFirmwareVersion can
        // reach this application's context; hasVibrator reports no vibration motor.
        @Override
        public boolean hasVibrator() {
            return false;
        }

        @Override
        public String getVendor() {
            return "Sony Mobile";
        }

        @Override
        public String getType() {
            return "SmartWear";
        }

        // No subtype is reported; callers receive null.
        @Override
        public String getSubType() {
            return null;
        }

        @Override
        public TapConfig[] getTapConfigs() {
            // Three tap entries that differ only in the action value each returns: 0, 1 and 2.
            TapConfig[] taps = new TapConfig[3];

            taps[0] = new TapConfig() {
                @Override
                public int getAction() {
                    return 0;
                }
            };
            taps[1] = new TapConfig() {

                @Override
                public int getAction() {
                    return 1;
                }
            };
            taps[2] = new TapConfig() {

                @Override
                public int getAction() {
                    return 2;
                }
            };

            return taps;
        }

        @Override
        public SensorConfig[] getSensorConfigs() {
            // A single sensor entry whose values are handed to the host library as written.
            SensorConfig[] cfgs = new SensorConfig[1];

            cfgs[0] = new SensorConfig() {
                @Override
                public float getResolution() {
                    return 0.0156f;
                }

                @Override
                public int getMinimumDelay() {
                    return 100;
                }

                @Override
                public float getMaxRange() {
                    return 8.00f;
                }

                @Override
                public int getId() {
                    return 1;
                }

                @Override
                public String getName() {
                    return "BMA250";
                }

                @Override
                public SensorTypeConfig getSensorTypeConfig() {
                    return new SensorTypeConfig() {

                        @Override
                        public String getType() {
                            return "Accelerometer";
                        }

                        @Override
                        public boolean hasDelicateData() {
                            return false;
                        }
                    };
                }

                @Override
                public boolean supportsInterruptMode() {
                    return false;
                }
            };

            return cfgs;
        }

        @Override
        public String getModel() {
            return "A1";
        }

        @Override
        public String getMarketingName() {
            return "SmartBand";
        }

        // Returns null for input configs, as getDisplayConfig does below.
        @Override
        public InputConfig[] getInputConfigs() {
            return null;
        }

        @Override
        public String getFirmwareVersion() {
            // Read through Utils from the application context on every call; nothing is cached
            // here.
            return Utils.getDeviceFirmwareVersion(getApplicationContext());
        }

        @Override
        public DisplayConfig getDisplayConfig() {
            return null;
        }

        @Override
        public BluetoothConfig getBluetoothConfig() {
            return new BluetoothConfig() {

                @Override
                public int getDeviceType() {
                    return DeviceInfo.DeviceTypes.SMARTBAND;
                }

                @Override
                public String getAddress() {
                    // If the device needs a specific (static/public) address,
                    // it can be set here.
                    return "";
                }
            };
        }

        @Override
        public DeviceCapabilityConfig[] getDeviceCapabilityConfig() {
            // One capability entry: the lifelog data capability constant from DeviceInfo.
            DeviceCapabilityConfig[] ret = new DeviceCapabilityConfig[1];

            ret[0] = new DeviceCapabilityConfig() {

                @Override
                public int getCapability() {
                    return DeviceInfo.DeviceCapabilityValues.CAPABILITY_LIFELOGDATA_V1;
                }
            };
            return ret;
        }
    };

    /**
     * The Constant HOST_APP_CONFIG.
     */
    private final HostAppConfig HOST_APP_CONFIG = new HostAppConfig() {
        // API versions the host library is told this app requires. The notification and widget
        // versions, the widget refresh rate and the minimum version code are all zero.
        @Override
        public int requiresSensorAPIVersion() {
            return 1;
        }

        @Override
        public int requiresControlAPIVersion() {
            return 3;
        }

        @Override
        public int requiresNotificationAPIVersion() {
            return 0;
        }

        @Override
        public int requiresWidgetAPIVersion() {
            return 0;
        }

        @Override
        public int getWidgetRefreshRate() {
            return 0;
        }

        @Override
        public int getSmartConnectMinVersionCode() {
            return 0;
        }
    };

    /**
     * All three callbacks return the same EllisExtensionManager singleton, so sensor, control and
     * extension handling go through one object.
     */
    @Override
    public SensorCallback getSensorCallback() {
        return EllisExtensionManager.getInstance(this);
    }

    @Override
    public ControlCallback getControlCallback() {
        return EllisExtensionManager.getInstance(this);
    }

    @Override
    public ExtensionManager getExtensionManager() {
        return EllisExtensionManager.getInstance(this);
    }

    /**
     * Rebuilds the whole RemoteViews layout from mMode, mCurrentBatteryLevel and the two helpers,
     * then posts it under FOREGROUND_NOTIFICATION_ID. That replaces any earlier notification with
     * that ID. onCreate must have run first, since it sets the notification manager and the
     * helpers.
     */
    public void updateStatusNotification() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new Notification.Builder(this);
        }

        RemoteViews contentView = new RemoteViews(this.getPackageName(),
                R.layout.status_notification);
        contentView.setTextViewText(R.id.notification_title, getString(R.string.app_name));
        contentView.setImageViewResource(R.id.battery_icon, R.drawable.battery_level_list_drawable);
        // The battery drawable is a level list, so setImageLevel with the stored level selects the
        // item whose level range covers it.
        contentView.setInt(R.id.battery_icon, "setImageLevel", mCurrentBatteryLevel);

        // The divider and action button start hidden; only the application-mode case below makes
        // them visible.
        contentView.setViewVisibility(R.id.action_divider, View.GONE);
        contentView.setViewVisibility(R.id.notification_action_button, View.GONE);
        String content;
        int iconId = R.drawable.connected_status_bar_icon;
        // Chooses the text and icon by mode. Any other mode, including -1, gives empty text and
        // the connected icon.
        switch (mMode) {
            case AHServiceProfile.ACCESSORY_MODE.DAY:
                content = getString(R.string.notification_content_day_mode);
                break;
            case AHServiceProfile.ACCESSORY_MODE.NIGHT:
                content = getString(R.string.notification_content_night_mode);
                break;
            case AHServiceProfile.ACCESSORY_MODE.MEDIA: // application mode
                Extension activeExtension =
                        EllisExtensionManager.getInstance(this).getActiveExtension();
                content = getString(R.string.notification_content_application_mode);
                iconId = R.drawable.ic_stat_notify_application_mode;
                // The extension name is appended only when there is an active extension with a
                // non-empty name, giving the application-mode text, then " - ", then that name.
                String extensionName = null;
                if (activeExtension != null) {
                    extensionName = activeExtension.getName(this);
                }
                if (!TextUtils.isEmpty(extensionName)) {
                    content = content + " - " + extensionName;
                }

                contentView.setViewVisibility(R.id.action_divider, View.VISIBLE);
                contentView.setViewVisibility(R.id.notification_action_button, View.VISIBLE);

                // The button asks BLEConnectionService to switch the band to day mode. With
                // request code 0 and FLAG_UPDATE_CURRENT, repeated refreshes reuse one
                // PendingIntent and replace its extras.
                Intent exitApplicationModeIntent = new Intent(this, BLEConnectionService.class);
                exitApplicationModeIntent.setAction("action.send_mode_change");
                exitApplicationModeIntent.putExtra("mode", AHServiceProfile.ACCESSORY_MODE.DAY);
                PendingIntent exitAppModePendingIntent =
                        PendingIntent.getService(getApplicationContext(), 0,
                        exitApplicationModeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.notification_action_button,
                        exitAppModePendingIntent);
                break;
            default:
                content = "";
        }
        contentView.setTextViewText(R.id.notification_text, content);
        contentView.setImageViewResource(R.id.notification_icon, iconId);

        // The status icons reflect the helpers' settings at refresh time, so a settings change
        // shows only after the next call.
        if (mAutoNightModeHelper.isAutoNightEnabled()) {
            contentView.setViewVisibility(R.id.auto_night_mode_icon, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.auto_night_mode_icon, View.GONE);
        }

        if (mSmartWakeUpHelper.isAnyAlarmEnabled()) {
            contentView.setViewVisibility(R.id.smart_wake_up_icon, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.smart_wake_up_icon, View.GONE);
        }

        mNotificationBuilder.setTicker(content);
        Utils.getNotificationIntent(this).cancel();
        mNotificationBuilder.setContentIntent(Utils.getNotificationIntent(this));
        // Application mode posts at default priority with the application-mode icon; every other
        // mode uses minimum priority and the connected icon.
        if (mMode == AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_application_mode);
            mNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        } else {
            mNotificationBuilder.setSmallIcon(R.drawable.connected_status_bar_icon);
            mNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
        }
        mNotificationBuilder.setShowWhen(false);
        mNotificationBuilder.setContent(contentView);
        Notification notification = mNotificationBuilder.build();
        // Only application mode uses the same layout as the expanded view, so the exit button
        // stays reachable when expanded; other modes clear it.
        if (mMode == AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            notification.bigContentView = contentView;
        } else {
            notification.bigContentView = null;
        }
        mNotificationManager.notify(
                EllisAppCore.FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Logs the crash and asks BLEConnectionService to stop itself through a startService intent.
     * It then hands the exception to the handler saved in onCreate, so that handler's behaviour
     * still follows.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        HostAppLog.d(ex, "Uncaught exception on thread %s", thread.getName());
        Intent onUncaughtException = new Intent(this, BLEConnectionService.class);
        onUncaughtException.setAction("com.velnenor.smartconnect.hostapp.ellis.action.stop_self");
        startService(onUncaughtException);
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
