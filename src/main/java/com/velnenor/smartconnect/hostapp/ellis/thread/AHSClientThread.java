/*
 * Drives Bluetooth LE traffic with a wearable accessory over the advanced accessory host GATT
 * service: incoming command intents become queued read, write and notification-registration
 * requests, and the results come back as read completions and characteristic notifications.
 * Intents enter through onCommand, which runs a full sync sequence when a connect extra arrives
 * and otherwise dispatches single actions. Every request goes through the inherited request
 * manager, whose callbacks land in onBLERequestComplete and onBLENotification and are routed by a
 * static UUID-to-code matcher. Shared mutable state includes the life-log parser, the backup and
 * initiated flags, the last MTBF time and a one-shot debug-dialog flag. Periodic uptime reads and
 * life-log reads run as wakeful scheduled runnables that tearDown cancels. Notification-database
 * changes are turned back into notification commands on the thread's own handler.
 */
package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.velnenor.bluetoothleutils.AHSEvent;
import com.velnenor.bluetoothleutils.AHSLedConfig;
import com.velnenor.bluetoothleutils.AHSNotificationConfig;
import com.velnenor.bluetoothleutils.AHSVibrationConfig;
import com.velnenor.bluetoothleutils.autonight.AHSAutoNightConfig;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.ProfileUtils;
import com.velnenor.bluetoothleutils.profiles.UniversalAsynchronousProfile;
import com.velnenor.bluetoothleutils.smartalarm.AHSSmartAlarmConfig;
import com.velnenor.bluetoothleutils.smartalarm.SmartAlarm;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.LowBatteryActivity;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.debug.DebugDialog;
import com.velnenor.smartconnect.hostapp.ellis.extension.EllisExtensionManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogState;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogParser;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogProvider;
import com.velnenor.smartconnect.hostapp.ellis.preferences.autonightmode.AutoNightModeHelper;
import com.velnenor.smartconnect.hostapp.ellis.preferences.smartwakeup.SmartWakeUpHelper;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.ellis.utils.EllisNotificationManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.MTBFUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.UUIDMatcher;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.ellis.utils.WakefulTaskManager;
import com.velnenor.smartconnect.hostapp.library.notifications.EventSourceObserver;
import com.velnenor.smartconnect.hostapp.library.notifications.EventSourceUpdatedReceiver;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;
import com.velnenor.smartwakeup.library.alarm.SmartWakeUpAlarm;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class responsible for handling BLE communication with Ellis device running AHS profile.
 */
public class AHSClientThread extends BLEClientThread implements EventSourceUpdatedReceiver.EventSourceUpdatedListener {

    /** Time to wait before an unanswered message notification is cancelled */
    private static final long MESSAGE_TIMEOUT = 5 * DateUtils.MINUTE_IN_MILLIS;

    /** Time between each MTBF update */
    private static final long MTBF_PERIODICITY = 5 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Delay before the next life-log read. Each getLifeLogData call restarts this timer, and the
     * runnable calls getLifeLogData again, so reads repeat about every 15 minutes while nothing
     * stops them.
     */
    private static final long LIFELOG_UPDATE_PERIODICITY = 15 * DateUtils.MINUTE_IN_MILLIS;

    /** Timeout for retrieving LifeLog data */
    private static final int LIFELOG_TIMEOUT = 60 * (int) DateUtils.SECOND_IN_MILLIS;

    /** Accessory protocol version for AHS */
    private static final int PROTOCOL_VERSION = 0;

    /** Accessory mode number for AHS */
    private static final int MODE = 1;

    /** Accessory current time for AHS */
    private static final int CURRENT_TIME = 2;

    /** Accessory debug data for AHS */
    private static final int DEBUG = 3;

    /** Accessory accelerometer data for AHS */
    private static final int ACCELEROMETER = 4;

    /** Accessory event data for AHS */
    private static final int EVENT = 5;

    /** Accessory life log data for AHS */
    private static final int DATA = 6;

    /** Accessory Control Point for AHS */
    private static final int CONTROL_POINT_FORCE_CRASH = 0;

    /**
     * Matcher code for the auto-night-mode characteristic. The codes only need to be distinct
     * among the UUIDs registered in the matcher; CONTROL_POINT_FORCE_CRASH is also 0, but it is a
     * value written to the control point and never matched.
     */
    private static final int AUTO_NIGHT_MODE = 7;

    /**
     * Matcher code for the alarm characteristic, read on connect and then compared with the host's
     * alarms in the read-completion switch.
     */
    private static final int SMART_ALARM = 8;

    /**
     * Static map from characteristic UUID to the int codes above, filled once in the static
     * initializer and shared by every instance. Both callback switches dispatch on what matchUUID
     * returns, so an unregistered UUID falls into their default branches.
     */
    private static UUIDMatcher sUUIDMatcher;

    /**
     * Wall-clock milliseconds of the last MTBF scheduling or run. Because it starts at 0, the
     * first periodicMTBF(true) sees a huge gap and schedules the uptime read with no delay.
     */
    private long mLastMTBFTime = 0;

    /**
     * One-shot flag taken from the command extras. A read completion shows its result only while
     * the flag is set, and showInDebugDialog clears it afterwards, so only the next read result is
     * displayed.
     */
    private boolean mShowDebugDialog = false;

    /**
     * Formats the accessory's clock for logs and the debug dialog. Locale.US keeps the output in
     * ASCII digits whatever the device locale is.
     */
    private SimpleDateFormat mDateFormat;

    /**
     * True after a back_lifelog_data command. lifelogBackupComplete reads it when a full life log
     * has been parsed and then resets it, whether or not the firmware hand-off happened.
     */
    private boolean mLifeLogBackup = false;

    /**
     * Set as soon as the connect sequence has queued its first life-log read, not when data
     * arrives, and cleared on disconnect. back_lifelog_data queues an extra read while this is
     * false.
     */
    private boolean mLifeLogInitiated = false;

    /**
     * Accumulates DATA notification chunks across callbacks. It is replaced only when it is null
     * or when the previous log has completed, so a partial log survives between notifications.
     */
    private LifeLogParser mLifeLogParser;

    /**
     * Context given to the constructor, used for the preference helpers, resources and analytics;
     * other calls use getContext() from the base class.
     */
    private Context mContext;

    /**
     * Default shared preferences holding the call-notify switch, one boolean per notification
     * source package, and the id of the last unread source event.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Singleton that tracks which notification type the accessory is currently showing; it decides
     * the message timeout and what a button press does.
     */
    private EllisNotificationManager mEllisNotificationManager;

    /**
     * Runs and cancels the delayed runnables below while holding a wake lock; the same Runnable
     * object is the handle for cancelling.
     */
    private WakefulTaskManager mWakefulTaskManager;

    /**
     * Display names indexed by mode number, loaded from resources once; getModeName checks the
     * index before using it.
     */
    private final String[] mModeNames;

    /**
     * Singleton holding the firmware-update dialog state, which the life-log backup flow moves to
     * complete or failed.
     */
    private FirmwareDialogManager mFirmwareDialogManager;

    /**
     * Registered in the constructor and unregistered in tearDown, so each constructed thread must
     * be torn down.
     */
    private EventSourceObserver mEventSourceObserver;

    /**
     * Delivers database-change callbacks to notificationDatabaseChanged; registered with this
     * class as listener in the constructor and unregistered in tearDown.
     */
    private EventSourceUpdatedReceiver mEventSourceUpdatedReceiver;

    /**
     * App core from the base class; it stores the accessory mode and refreshes the status
     * notification.
     */
    private EllisAppCore mAppCore;

    static {
        // Built once at class load. A UUID missing here reaches neither the read nor the
        // notification handling below.
        sUUIDMatcher = new UUIDMatcher();
        // Protocol version, mode, current time and debug uptime arrive as reads; accelerometer,
        // event and data arrive as notifications; debug also arrives as a notification carrying
        // crash data; auto night mode and alarms are read and then reconciled.
        sUUIDMatcher.addUUID(AHServiceProfile.PROTOCOL_VERSION_UUID, PROTOCOL_VERSION);
        sUUIDMatcher.addUUID(AHServiceProfile.MODE_UUID, MODE);
        sUUIDMatcher.addUUID(AHServiceProfile.CURRENT_TIME_UUID, CURRENT_TIME);
        sUUIDMatcher.addUUID(AHServiceProfile.DEBUG_UUID, DEBUG);
        sUUIDMatcher.addUUID(AHServiceProfile.ACCELEROMETER_DATA_UUID, ACCELEROMETER);
        sUUIDMatcher.addUUID(AHServiceProfile.EVENT_UUID, EVENT);
        sUUIDMatcher.addUUID(AHServiceProfile.DATA_UUID, DATA);
        sUUIDMatcher.addUUID(AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID, AUTO_NIGHT_MODE);
        sUUIDMatcher.addUUID(AHServiceProfile.ALARM_UUID, SMART_ALARM);
    }

    /**
     * Constructor to create an AHSClientThread. The AHS thread is responsible for communicating
     * with Ellis appropriately when AHS is the active profile.
     *
     * @param context {@link Context} used to start the thread with.
     */
    public AHSClientThread(final Context context) {
        // The thread name and context go to the base client thread before any field here is set.
        super("AHS_client_thread", context);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mWakefulTaskManager = new WakefulTaskManager(context);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        mEllisNotificationManager = EllisNotificationManager.getInstance();
        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
        // The observer is registered immediately, so building an instance already starts watching;
        // tearDown is the only place that undoes this.
        mEventSourceObserver = new EventSourceObserver(getContext());
        mEventSourceObserver.register();

        mEventSourceUpdatedReceiver = new EventSourceUpdatedReceiver();
        mEventSourceUpdatedReceiver.registerReceiver(getContext());
        // With this class as listener, provider changes reach notificationDatabaseChanged, which
        // posts its work onto this thread's handler.
        mEventSourceUpdatedReceiver.setListener(this);
        // Taken from the base class after super() has run, since the base class supplies it.
        mAppCore = getEllisAppCore();
        // Needs the modes string array resource; its order defines which name each mode number
        // gets.
        mModeNames = context.getResources().getStringArray(R.array.modes);
    }

    @Override
    public void tearDown() {
        // Base teardown runs first, then both periodic tasks are stopped through their helpers
        // with false, which cancel without rescheduling.
        super.tearDown();
        periodicMTBF(false);
        periodicLifelogUpdate(false);
        mEventSourceObserver.unregister();
        mEventSourceUpdatedReceiver.unregisterReceiver(getContext());
        // Cancelling the backup timeout prevents it from changing the firmware dialog state after
        // the thread is gone.
        mWakefulTaskManager.cancelRunnable(mLifeLogBackupFailedRunnable);
    }

    @Override
    protected void onCommand(final Intent intent) {
        // Null intents and empty actions are logged and dropped before any state changes.
        if (intent == null) {
            HostAppLog.d("AHSClientThread: Intent is null");
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            HostAppLog.d("AHSClientThread: Action is empty");
            return;
        }

        Bundle extras = intent.getExtras();
        // A disconnect is signalled by the connection-state extra being present and false. It is
        // handled before the readiness check, so the cleanup runs even though the link is down.
        if (extras != null
                && extras
                        .containsKey("com.velnenor.smartconnect.hostapp.extra.handle_connection_state")
                && !extras
                        .getBoolean("com.velnenor.smartconnect.hostapp.extra.handle_connection_state")) {
            HostAppLog.d("AHSClientThread: Disconnect action received");
            // Unregisters the connection, stops the periodic life-log read and clears the
            // initiated flag, so the next connect sequence starts from scratch.
            updateSmartConnectRegistration(false);
            periodicLifelogUpdate(false);
            mLifeLogInitiated = false;
        }

        // Every remaining action needs a ready connection; commands that arrive while it is not
        // ready are dropped, not queued.
        if (!isReady()) {
            HostAppLog.d("AHSClientThread: Not connected");
            return;
        }

        if (extras != null && extras.containsKey("show_in_debug_dialog")) {
            // Stored before dispatch so the read queued by this command shows its result in the
            // debug dialog.
            mShowDebugDialog = extras.getBoolean("show_in_debug_dialog", false);
            // If the debug flag was the only extra, extras become null so the command goes through
            // the no-extras branch; for example get_mode with only show_in_debug_dialog still
            // reaches getCurrentMode.
            if (extras.keySet().size() == 1) {
                extras = null;
            }
        }

        // Actions are split by whether extras remain. send_factory_reset appears in both branches,
        // so it works with or without extras.
        if (extras != null) {
            if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change".equals(action)) {
                // Connect sequence: the clock is written first, then data, event and debug
                // notifications are registered, then the reads are queued; each call only queues a
                // request, and results arrive later in the callbacks.
                if (extras
                        .getBoolean("com.velnenor.smartconnect.hostapp.extra.handle_connection_state")) {
                    sendCurrentTime();
                    registerDataNotifications();
                    registerEventNotifications();
                    registerDebugNotifications(true);
                    getProtocolVersion();
                    getCurrentMode();
                    getLifeLogData();
                    // Marked as initiated right after queuing the read, before any data has
                    // arrived.
                    mLifeLogInitiated = true;
                    getSmartAlarms();
                    getAutoNightMode();
                    // Starts periodic uptime reads, clears stored crash reports and registers the
                    // connection together with the device's Bluetooth address.
                    periodicMTBF(true);
                    MTBFUtils.removeCrashReports();
                    updateSmartConnectRegistration(true);
                }
            } else if ("action.send_mode_change".equals(action)) {
                // A missing mode gives -1 and is ignored; any other value, even one outside the
                // known modes, is passed on.
                int newMode = extras.getInt("mode", -1);
                if (newMode != -1) {
                    sendModeChange(newMode);
                }
            } else if ("action.send_notification".equals(action)) {
                Parcelable config = extras
                        .getParcelable("notification_config");
                // The instanceof test also rules out null, so a missing or foreign parcelable is
                // ignored without a log.
                if (config != null && config instanceof AHSNotificationConfig) {
                    AHSNotificationConfig notifConfig = (AHSNotificationConfig) config;

                    HostAppLog.d("AHSClientThread: Notification intent data "
                            + ProfileUtils
                                    .convertByteArrayToMAC(notifConfig.getBytes()));
                    sendNotification(notifConfig);

                    // Checked after sending. For a message, the timeout is cancelled and
                    // rescheduled, so each new message restarts the five-minute window instead of
                    // stacking timers.
                    if (mEllisNotificationManager.getCurrentNotification() == EllisNotificationManager.NotificationTypes.MESSAGE) {
                        mWakefulTaskManager.cancelRunnable(mCancelMessageNotification);
                        mWakefulTaskManager.addScheduleRunnable(mCancelMessageNotification,
                                MESSAGE_TIMEOUT);
                    }
                }
            } else if ("action.send_set_user_target".equals(action)) {
                // A missing goal gives -1, which sendStepGoal ignores because it only accepts
                // values of 0 or more.
                int userGoal = extras.getInt("user_step_goal", -1);
                sendStepGoal(userGoal);
            } else if ("action.send_factory_reset".equals(action)) {
                sendFactoryReset();
            } else if ("action.set_acc_interval".equals(action)
                    && extras.containsKey("acc_interval")) {
                // The key is known to be present here; the value is range-checked in
                // sendAccInterval.
                int accIntervalMs = extras.getInt("acc_interval", -1);
                sendAccInterval(accIntervalMs);
            }
        } else {
            if ("action.send_factory_reset".equals(action)) {
                sendFactoryReset();
            } else if ("action.get_mode".equals(action)) {
                getCurrentMode();
            } else if ("action.get_protocol_version".equals(action)) {
                getProtocolVersion();
            } else if ("action.get_lifelog_data".equals(action)) {
                getLifeLogData();
            } else if ("action.get_current_time".equals(action)) {
                getCurrentTime();
            } else if ("action.send_force_accessory_crash".equals(action)) {
                forceAccessoryCrash();
            } else if ("action.enable_acc".equals(action)) {
                registerAccNotifications(true);
            } else if ("action.disable_acc".equals(action)) {
                registerAccNotifications(false);
            } else if ("action.back_lifelog_data".equals(action)) {
                // The flag is set first so that the completed log hands off to the firmware flow
                // in lifelogBackupComplete.
                mLifeLogBackup = true;
                registerDataNotifications();
                // When no read has been requested since connecting, an extra read is queued, so
                // two reads are queued in that case and one otherwise.
                if (!mLifeLogInitiated) {
                    HostAppLog.d("AHSClientThread: Lifelog not initiated");
                    getLifeLogData();
                }
                getLifeLogData();
                // Sixty-second timeout for the backup; the first DATA notification cancels it, so
                // it only fires if no data arrives at all.
                mWakefulTaskManager.addScheduleRunnable(mLifeLogBackupFailedRunnable,
                        LIFELOG_TIMEOUT);
            } else if ("action.send_auto_night".equals(action)) {
                // Despite the action name this queues a read; the read-completion handler decides
                // whether the host settings are written back.
                getAutoNightMode();
            } else if ("action.send_smart_alarms".equals(action)) {
                // Writes the host's enabled alarms straight away, without reading the device's
                // alarms first.
                sendSmartAlarms();
            }
        }
    }

    /**
     * Looks up the data characteristic and registers this class for its notifications; if the
     * service lacks it, only a log line is written.
     */
    private void registerDataNotifications() {
        BluetoothGattCharacteristic to = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.DATA_UUID);
        if (to != null) {
            getRequestManager().registerNotification(to, this);
        } else {
            HostAppLog
                    .d("AHSClientThread: Data chara null is skipping notification registration");
        }
    }

    /**
     * Registers for event notifications, which onBLENotification turns into AHSEvent objects for
     * handleEvent.
     */
    private void registerEventNotifications() {
        BluetoothGattCharacteristic to = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.EVENT_UUID);
        if (to != null) {
            getRequestManager().registerNotification(to, this);
        } else {
            HostAppLog
                    .d("AHSClientThread: Event chara is null skipping notification registration");
        }
    }

    /**
     * true enables and false disables debug notifications; accelerometer streaming switches them
     * in the opposite direction.
     */
    private void registerDebugNotifications(boolean register) {
        BluetoothGattCharacteristic to = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.DEBUG_UUID);
        if (to == null) {
            HostAppLog
                    .d("AHSClientThread: Debug chara is null skipping notification registration");
        } else if (register) {
            getRequestManager().registerNotification(to, this);
        } else {
            getRequestManager().unregisterNotification(to);
        }
    }

    /**
     * Queues a mode read; the MODE case of onBLERequestComplete stores the result in the app core
     * and logs its name.
     */
    private void getCurrentMode() {
        BluetoothGattCharacteristic characteristic = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.MODE_UUID);
        if (characteristic != null) {
            getRequestManager()
                    .addRequest(characteristic, this, Request.REQUEST_TYPE.READ);
        }
    }

    /**
     * Queues a read of the accessory clock; the CURRENT_TIME case formats and logs the result.
     */
    private void getCurrentTime() {
        BluetoothGattCharacteristic time = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.CURRENT_TIME_UUID);
        if (time != null) {
            getRequestManager().addRequest(time, this, Request.REQUEST_TYPE.READ);
        }
    }

    private void sendAccInterval(int accIntervalMs) {
        // Both limits are inclusive: 50 and 1000 are accepted, 49 or 1001 are rejected before any
        // characteristic lookup.
        if (accIntervalMs < 50 || accIntervalMs > 1000) {
            HostAppLog.d("AHSClientThread: Invalid accelerometer interval %d", accIntervalMs);
            return;
        }
        BluetoothGattCharacteristic accChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.ACCELEROMETER_DATA_UUID);
        if (accChara == null) {
            HostAppLog.d("AHSClientThread: Accelerometer char is null");
        } else if (accChara.setValue(accIntervalMs, BluetoothGattCharacteristic.FORMAT_UINT32, 0)) {
            getRequestManager().addRequest(accChara, this, Request.REQUEST_TYPE.WRITE);
        } else {
            HostAppLog.d("AHSClientThread: Failed to set accelerometer interval in characteristic");
        }
    }

    /**
     * Switches accelerometer streaming on or off, turning debug notifications the other way.
     */
    private void registerAccNotifications(boolean register) {
        BluetoothGattCharacteristic accChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.ACCELEROMETER_DATA_UUID);
        if (accChara == null) {
            HostAppLog
                    .d("AHSClientThread: Accelerometer char is null skipping notification registration");
        } else if (register) {
            // Debug notifications are off while accelerometer notifications are on
            registerDebugNotifications(false);
            getRequestManager().registerNotification(accChara, this);
        } else {
            // Order on disable: the accelerometer stream is stopped first, then debug
            // notifications are registered again.
            getRequestManager().unregisterNotification(accChara);
            registerDebugNotifications(true);
        }
    }

    private void sendStepGoal(int userGoal) {
        // Negative goals, including the -1 used for a missing extra, are ignored without a log.
        if (userGoal >= 0) {
            BluetoothGattCharacteristic target = getRequestManager().getGattChara(
                    AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                    AHServiceProfile.USER_TARGET_UUID);
            if (target == null) {
                HostAppLog.d("AHSClientThread: User target is null");
            } else {
                // The profile helper returns the characteristic with its value set, or null, which
                // is logged and skipped.
                target = AHServiceProfile.setUserTarget(target, userGoal);
                if (target != null) {
                    getRequestManager().addRequest(target, this, Request.REQUEST_TYPE.WRITE);
                } else {
                    HostAppLog.d("AHSClientThread: User target chara is null after set");
                }
            }
        }
    }

    /**
     * Null configs are ignored; the helper encodes the config into the characteristic, which is
     * logged and then queued as a write.
     */
    private void sendNotification(AHSNotificationConfig notifConfig) {
        if (notifConfig != null) {
            BluetoothGattCharacteristic notification = getRequestManager().getGattChara(
                    AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                    AHServiceProfile.NOTIFICATION_UUID);
            if (notification == null) {
                HostAppLog.d("AHSClientThread: Notification chara is null");
            } else {
                notification = AHServiceProfile.setNotificationCharaValue(notification,
                        notifConfig);
                HostAppLog.d("AHSClientThread: Notification data %s ",
                        ProfileUtils.convertByteArrayToMAC(notification.getValue()));
                getRequestManager().addRequest(notification, this,
                        Request.REQUEST_TYPE.WRITE);
            }
        }
    }

    private void sendModeChange(int newMode) {
        // For firmware-update mode with the asynchronous transmitter present, the one-character
        // string "!" in UTF-8 is written to the transmitter instead of the mode characteristic,
        // and the method returns.
        if (newMode == AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE) {
            BluetoothGattCharacteristic firmware = getRequestManager().getGattChara(
                    UniversalAsynchronousProfile.UNIVERSAL_ASYNCHRONOUS_SERVICE_UUID,
                    UniversalAsynchronousProfile.TRANSMITTER_UUID);
            if (firmware != null) {
                try {
                    // If setValue fails nothing is queued and nothing is logged.
                    if (firmware.setValue("!".getBytes("UTF-8"))) {
                        getRequestManager().addRequest(firmware, this,
                                Request.REQUEST_TYPE.WRITE);
                    }
                } catch (UnsupportedEncodingException e) {
                    HostAppLog.d("AHSClientThread.sendModeChange: UTF-8 not available");
                }
                return;
            }
        }
        // Reached for all other modes, and for firmware-update mode when the transmitter
        // characteristic is missing.
        BluetoothGattCharacteristic mode = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.MODE_UUID);
        if (mode == null) {
            HostAppLog.d("AHSClientThread: Mode Chara is null");
        } else {
            mode = AHServiceProfile.setModeCharaValue(mode, newMode);
            if (mode != null) {
                getRequestManager().addRequest(mode, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("AHSClientThread: Mode Chara is null after value set");
            }
        }
    }

    private void sendCurrentTime() {
        BluetoothGattCharacteristic current = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.CURRENT_TIME_UUID);
        if (current == null) {
            HostAppLog.d("AHSClientThread: Current time chara is null");
        } else {
            // The helper fills in the current time; a null result is logged and nothing is
            // written.
            current = AHServiceProfile.setCurrentTimeValue(current);
            if (current != null) {
                getRequestManager().addRequest(current, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("AHSClientThread: Current time chara is null after value set");
            }
        }
    }

    private void sendFactoryReset() {
        BluetoothGattCharacteristic controlPoint = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.AHS_CONTROL_POINT_UUID);
        if (controlPoint == null) {
            HostAppLog.d("AHSClientThread: AHS Control Point chara is null");
        } else {
            // Writes the value 255 to the control point through the profile helper; a null result
            // is logged and skipped.
            controlPoint = AHServiceProfile.setAHSControlPointValue(controlPoint,
                    255);
            if (controlPoint != null) {
                getRequestManager().addRequest(controlPoint, this,
                        Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("AHSClientThread: AHS Control point chara is null after set");
            }
        }
    }

    /**
     * Queues a data read when the characteristic exists, then always restarts the fifteen-minute
     * timer, so each call pushes the next periodic read 15 minutes forward.
     */
    private void getLifeLogData() {
        BluetoothGattCharacteristic data = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.DATA_UUID);
        if (data != null) {
            getRequestManager().addRequest(data, this, Request.REQUEST_TYPE.READ);
        }
        periodicLifelogUpdate(true);
    }

    /**
     * Queues an auto-night read; the AUTO_NIGHT_MODE case compares the result with the host
     * settings.
     */
    private void getAutoNightMode() {
        BluetoothGattCharacteristic autoNigthModeChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID);
        if (autoNigthModeChara != null) {
            getRequestManager().addRequest(autoNigthModeChara, this,
                    Request.REQUEST_TYPE.READ);
        } else {
            HostAppLog.d("AHSClientThread: AHS Auto night mode chara is null");
        }
    }

    /**
     * Queues an alarm read; the SMART_ALARM case compares the result with the host alarms.
     */
    private void getSmartAlarms() {
        BluetoothGattCharacteristic smartAlarmChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.ALARM_UUID);
        if (smartAlarmChara != null) {
            getRequestManager().addRequest(smartAlarmChara, this,
                    Request.REQUEST_TYPE.READ);
        } else {
            HostAppLog.d("AHSClientThread: AHS Smart alarm chara is null");
        }
    }

    private void sendAutoNightMode() {
        BluetoothGattCharacteristic autoNightModeChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.AHS_AUTO_NIGHT_MODE_UUID);
        if (autoNightModeChara == null) {
            HostAppLog.d("AHSClientThread: AHS Auto night mode chara is null");
        } else {
            // The host settings are rebuilt from preferences each time, so the value written is
            // always the latest saved one.
            AutoNightModeHelper autoNightModeHelper = new AutoNightModeHelper(mContext);
            autoNightModeChara = AHServiceProfile.setAutoNightModeValue(autoNightModeChara,
                    autoNightModeHelper.getAHSAutoNightConfig());
            if (autoNightModeChara != null) {
                getRequestManager().addRequest(autoNightModeChara, this,
                        Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("AHSClientThread: AHS Auto night mode chara is null after set");
            }
        }
    }

    private void sendSmartAlarms() {
        BluetoothGattCharacteristic smartAlarmChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.ALARM_UUID);
        if (smartAlarmChara == null) {
            HostAppLog.d("AHSClientThread: AHS Smart alarm chara is null");
        } else {
            SmartWakeUpHelper smartWakeUpHelper = new SmartWakeUpHelper(mContext);
            // Only enabled host alarms are sent, while the comparison in the read callback uses
            // all host alarms.
            AHSSmartAlarmConfig ahsSmartAlarmConfig = smartWakeUpHelper
                    .getEnabledAHSmartAlarmConfig();

            // The per-alarm log loop runs only when logging is enabled.
            if (HostAppLog.isLoggable()) {
                HostAppLog.d("AHSClientThread: Sending following alarm settings to Ellis");
                for (SmartAlarm smartAlarm : ahsSmartAlarmConfig.getSmartAlarms()) {
                    HostAppLog
                            .d("Index: %d%nOn: %s%nUTC Hour: %d%nUTC Minute: %d%nSmart Interval: %d%nRepeat: %d%n",
                                    smartAlarm.getIndex(), smartAlarm.isOn(),
                                    smartAlarm.getHour(), smartAlarm.getMinute(),
                                    smartAlarm.getSmartInterval(), smartAlarm.getRepeat());
                }
            }

            smartAlarmChara = AHServiceProfile.setSmartAlarms(smartAlarmChara,
                    ahsSmartAlarmConfig);

            if (smartAlarmChara != null) {
                getRequestManager().addRequest(smartAlarmChara, this,
                    Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("AHSClientThread: AHS Smart alarm chara is null after set");
            }
        }
    }

    /**
     * Reads uptime from the debug characteristic; the DEBUG read case reports it through
     * MTBFUtils.sendStatus.
     */
    private void getUpTime() {
        BluetoothGattCharacteristic uptimeChara = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.DEBUG_UUID);
        if (uptimeChara != null) {
            getRequestManager().addRequest(uptimeChara, this, Request.REQUEST_TYPE.READ);
        }
    }

    /**
     * Queues a protocol-version read; the result is only shown as a debug string.
     */
    private void getProtocolVersion() {
        BluetoothGattCharacteristic protocol = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.PROTOCOL_VERSION_UUID);
        if (protocol != null) {
            getRequestManager()
                    .addRequest(protocol, this, Request.REQUEST_TYPE.READ);
        }
    }

    private void handleButtonEvent(int eventValue) {
        // A press is handled in priority order: a ringing phone with call alerts on is silenced;
        // otherwise a showing alarm is snoozed; otherwise a showing message has its timeout
        // cancelled.
        if (eventValue == AHServiceProfile.BUTTON_EVENT_TYPE.PRESS) {
            if (Utils.isPhoneRinging(getContext()) && isCallNotifyEnabled()) {
                Utils.silenceRinger(getContext());
            } else if (mEllisNotificationManager.getCurrentNotification() == EllisNotificationManager.NotificationTypes.ALARM) {
                Intent alarmIntent = new Intent("com.sonyericsson.alarm.ALARM_SNOOZE");
                // A two-second wake lock keeps the device awake while the snooze broadcast is
                // delivered.
                acquireWakelock(2000);
                getContext().sendBroadcast(alarmIntent);
            } else if (mEllisNotificationManager.getCurrentNotification() == EllisNotificationManager.NotificationTypes.MESSAGE) {
                mWakefulTaskManager.cancelRunnable(mCancelMessageNotification);
            }
        }
        // Runs for every button event value, not only presses, clearing whatever is on the
        // accessory.
        mEllisNotificationManager.cancelAllNotifications(true);
    }

    private boolean isCallNotifyEnabled() {
        // When the call-notify setting has never been saved, it counts as off.
        return mSharedPreferences.getBoolean(
                "preference_notification_incomming_call", false);
    }

    private void handleLifeBookmark(int seconds) {
        // The accessory sends seconds in its own time base; the profile helper turns them into a
        // Date.
        Date bookmarkTime = ProfileUtils.convertAHSSecondsToDate(seconds);
        if (HostAppLog.isLoggable()) {
            // The debug provider row is only written while logging is enabled.
            ContentValues values = new ContentValues();
            values.put("activity_type",
                    4);
            values.put("timestamp", bookmarkTime.getTime());
            getContext().getApplicationContext().getContentResolver()
                    .insert(LifeLogProvider.CONTENT_URI, values);
        }
        String address = Utils.getDeviceMacAddress(mAppCore, false);
        // The bookmark broadcast needs the device address; without one, only the analytics event
        // is pushed.
        if (!TextUtils.isEmpty(address)) {
            Intent bookmarkIntent = new Intent("com.velnenor.smartwear.action.LIFE_BOOKMARK");
            bookmarkIntent.putExtra("timestamp", bookmarkTime.getTime());
            bookmarkIntent.putExtra("identity", address);
            acquireWakelock(2000);
            getContext().sendBroadcast(bookmarkIntent);
        }
        // true marks a bookmark reported live as an event; the life-log path pushes false for
        // bookmarks found in parsed data.
        GoogleAnalyticsManager.getInstance(mContext).pushLifeBookmarkEvent(true);
    }

    private void handleModeSwitch(int event) {
        // The mode is stored and the status notification refreshed before logging, and analytics
        // are pushed for every value, including unknown ones.
        mAppCore.setMode(event);
        mAppCore.updateStatusNotification();
        switch (event) {
            case AHServiceProfile.ACCESSORY_MODE.DAY:
                HostAppLog.d("AHSClientThread: Device in DAY mode");
                break;
            case AHServiceProfile.ACCESSORY_MODE.NIGHT:
                HostAppLog.d("AHSClientThread: Device in NIGHT mode");
                break;
            case AHServiceProfile.ACCESSORY_MODE.MEDIA:
                HostAppLog.d("AHSClientThread: Device in MEDIA mode");
                break;
            case AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE:
                HostAppLog.d("AHSClientThread: Device in FIRMWARE UPDATE mode");
                break;
            default:
                HostAppLog.d("AHSClientThread: Unknown new mode %d", event);
                break;
        }
        GoogleAnalyticsManager.getInstance(mContext).pushModeChangeEvent(event);
    }

    private void handleHardwareEvent(int event) {
        // Each flag is tested as a bit in the event value, so one event can raise both the
        // low-battery dialog and a life-log read.
        boolean battery = (AHServiceProfile.HARDWARE_EVENT_TYPE.LOW_BATTERY & event) > 0;

        boolean step = (AHServiceProfile.HARDWARE_EVENT_TYPE.LOW_MEMORY & event) > 0;

        if (battery) {
            LowBatteryActivity.showLowBatteryDialog(mContext);
        }

        // The flag named step is set by the low-memory bit, and a set bit queues a life-log read.
        if (step) {
            getLifeLogData();
        }
    }

    private void handleEvent(AHSEvent event) {
        if (event != null) {
            HostAppLog.d("AHSClientThread: Got event with code %d", event.getEventCode());
            // Tap and bookmark events go outward, to the extension manager and the bookmark
            // handler; the others act on this connection or on app state. Bookmarks use the
            // payload field and all others use the value field.
            switch (event.getEventCode()) {
                case AHServiceProfile.EVENT_TYPE_CODE.TAP:
                    EllisExtensionManager.getInstance(getContext()).handleTapEvent(
                            event.getEventValue());
                    break;
                case AHServiceProfile.EVENT_TYPE_CODE.LIFE_BOOKMARK:
                    handleLifeBookmark(event.getEventPayload());
                    break;
                case AHServiceProfile.EVENT_TYPE_CODE.BUTTON:
                    handleButtonEvent(event.getEventValue());
                    break;
                case AHServiceProfile.EVENT_TYPE_CODE.MODE_SWITCH:
                    handleModeSwitch(event.getEventValue());
                    break;
                case AHServiceProfile.EVENT_TYPE_CODE.HARDWARE_EVENT:
                    handleHardwareEvent(event.getEventValue());
                    break;
                case AHServiceProfile.EVENT_TYPE_CODE.UPDATE_TIME:
                    // The current time is only written back when the event value asks for it.
                    if (event.getEventValue()
                            == AHServiceProfile.UPDATE_TIME_EVENT_TYPE.SEND_CURRENT_TIME) {
                        sendCurrentTime();
                    }
                    break;
                default:
                    HostAppLog
                            .d("AHSClientThread: Unknown event type code, ignoring event");
                    break;
            }
        }
    }

    private void periodicMTBF(boolean start) {
        // Always cancels first, so calling with true twice never leaves two timers running.
        mWakefulTaskManager.cancelRunnable(mMTBFRunnable);
        if (start) {
            long currTime = System.currentTimeMillis();
            long diff = currTime - mLastMTBFTime;
            // Delay is what remains of five hours since the last run. Example: last run two hours
            // ago gives three hours; six hours ago gives 0; at start mLastMTBFTime is 0, so the
            // first read is immediate.
            mWakefulTaskManager.addScheduleRunnable(mMTBFRunnable,
                    diff > MTBF_PERIODICITY ? 0 : MTBF_PERIODICITY - diff);
            // Stored at scheduling time, not when the read runs.
            mLastMTBFTime = currTime;
        }
    }

    private void periodicLifelogUpdate(boolean start) {
        // Schedules a single run; repetition comes from getLifeLogData restarting this timer each
        // time it runs.
        mWakefulTaskManager.cancelRunnable(mLifelogUpdateRunnable);
        if (start) {
            mWakefulTaskManager.addScheduleRunnable(mLifelogUpdateRunnable,
                LIFELOG_UPDATE_PERIODICITY);
        }
    }

    private void showInDebugDialog(String title, String message) {
        if (mShowDebugDialog) {
            Intent dIntent = new Intent(getContext(), DebugDialog.class);
            // NEW_TASK is needed to start an activity from a non-activity context; NO_HISTORY
            // keeps the dialog out of the back stack.
            dIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            dIntent.putExtra("dialog_title", title);
            dIntent.putExtra("dialog_data_string", message);
            getContext().startActivity(dIntent);
        }
        // Cleared even when nothing was shown, so the flag never outlives one read result.
        mShowDebugDialog = false;
    }

    @Override
    protected void onBLERequestComplete(final BluetoothGattCharacteristic characteristic,
            final boolean ok, final Request.REQUEST_TYPE requestType) {

        // Null characteristics cannot be matched or retried, so the callback is dropped.
        if (characteristic == null) {
            HostAppLog
                    .d("AHSClientThread: onRequestComplete characteristic is null, ignoring callback");
            return;
        }
        if (!ok) {
            HostAppLog.d("AHSClientThread: AHS request type %s for %s failed", requestType
                    .name(),
                    ProfileUtils.lookupUUIDName(characteristic.getUuid(),
                            "Unknown ( " + characteristic.getUuid().toString() + " )"));
            // A failed request is dropped when its characteristic's mode value reads back as 3;
            // any other failure is retried.
            if (AHServiceProfile.MODE_UUID.equals(characteristic.getUuid())
                    && AHServiceProfile.readMode(characteristic) == 3) {

                HostAppLog.d("AHSClientThread: Ignoring failed OTA mode request");
                return;
            }
            HostAppLog.d("AHSClientThread: Retrying request");
            // If the callback was not successful, just add the request again
            getRequestManager().addRequest(characteristic, this, requestType);
            return;
        }
        // Successful writes need no further handling; only read results are processed below.
        if (Request.REQUEST_TYPE.READ != requestType) {
            HostAppLog
                    .d("AHSClientThread: Request response is not a read response, its a %s response ignoring it",
                            requestType.name());
            return;
        }
        String debugCharName = ProfileUtils.lookupUUIDName(characteristic.getUuid(),
                "Unknown");
        // Remains null for the debug, auto-night and alarm cases, so their dialog shows no data.
        String debugString = null;
        switch (sUUIDMatcher.matchUUID(characteristic.getUuid())) {
            case PROTOCOL_VERSION:
                int protocolVersion = AHServiceProfile.readProtocolVersion(characteristic);
                debugString = String.valueOf(protocolVersion);
                break;
            case MODE:
                int mode = AHServiceProfile.readMode(characteristic);
                // A mode read is treated like a mode-switch event, so app core state and analytics
                // update the same way.
                handleModeSwitch(mode);
                debugString = getModeName(mode);
                break;
            case CURRENT_TIME:
                // The clock is read as an unsigned 32-bit value at offset 0 in the accessory's
                // seconds format.
                Date date = ProfileUtils.convertAHSSecondsToDate(characteristic
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                String timeStamp = mDateFormat.format(date);
                HostAppLog.d("AHSClientThread: Current time on Ellis %s", timeStamp);
                debugString = timeStamp;
                break;
            case DEBUG:
                // Reports uptime together with device name, firmware version, host app version and
                // device address; the firmware version is passed twice.
                MTBFUtils.sendStatus(getContext(), Utils.getDeviceName(getContext()),
                        AHServiceProfile.readUptime(characteristic), Utils
                                .getDeviceFirmwareVersion(getContext()),
                        Utils.getDeviceFirmwareVersion(getContext()), Utils
                                .getHostAppVersion(getContext()), Utils
                                .getDeviceMacAddress(getContext()));
                break;
            case AUTO_NIGHT_MODE:
                AHSAutoNightConfig ellisAutoNightConfig = AHServiceProfile
                        .readAutoNightMode(characteristic);
                AutoNightModeHelper autoNightModeHelper = new AutoNightModeHelper(mContext);
                AHSAutoNightConfig hostAHSAutoNightConfig = autoNightModeHelper
                        .getAHSAutoNightConfig();
                // Settings are compared as packed int values; equal values need no action.
                if (hostAHSAutoNightConfig.getIntValue() == ellisAutoNightConfig.getIntValue()) {
                    HostAppLog
                            .d("AHSClientThread: Ellis and host application has the same auto night settings. No need to update the settings");
                } else {
                    // Three outcomes: the host still has defaults and the device has a non-zero,
                    // valid config, so the device's settings are adopted; otherwise a push to the
                    // device happens if either side is on; otherwise nothing is done.
                    if (autoNightModeHelper.isUsingDefaultValues()
                            && ellisAutoNightConfig.getIntValue() != 0
                            && ellisAutoNightConfig.isConfigValid()) {
                        HostAppLog
                                .d("AHSClientThread: Host app does not have any auto night settings, adopting the once from Ellis");
                        // The device stores UTC hour and minute, converted to local time before
                        // saving.
                        Calendar onTime = ProfileUtils.convertUTCTimeToLocal(
                                ellisAutoNightConfig.getNightHour(),
                                ellisAutoNightConfig.getNightMinute());
                        AutoNightModeHelper.Time tmpOnTime = new AutoNightModeHelper.Time(onTime
                                .get(Calendar.HOUR_OF_DAY), onTime.get(Calendar.MINUTE));
                        Calendar offTime = ProfileUtils.convertUTCTimeToLocal(
                                ellisAutoNightConfig.getDayHour(),
                                ellisAutoNightConfig.getDayMinute());
                        AutoNightModeHelper.Time tmpOffTime = new AutoNightModeHelper.Time(offTime
                                .get(Calendar.HOUR_OF_DAY), offTime.get(Calendar.MINUTE));
                        autoNightModeHelper.saveAutoNightSettings(
                                ellisAutoNightConfig.isOn(), tmpOnTime, tmpOffTime);
                        // The status notification is refreshed only when the adopted config is on.
                        if (ellisAutoNightConfig.isOn()) {
                            mAppCore.updateStatusNotification();
                        }

                    } else if (autoNightModeHelper.isAutoNightEnabled()
                            || ellisAutoNightConfig.isOn()) {
                        HostAppLog
                                .d("Sending new auto night mode settings to Ellis");
                        sendAutoNightMode();
                    } else {
                        HostAppLog
                                .d("AHSClientThread: Ellis and host application has different auto night settings. However, both are marked as disabled so there is"
                                        + " noneed to update the settings");
                        // Both are disabled but the settings differ...
                    }
                }
                break;
            case SMART_ALARM:
                AHSSmartAlarmConfig ellisSmartAlarms = AHServiceProfile
                        .readSmartAlarms(characteristic);
                SparseArray<SmartAlarm> ellisSmartAlarmMap = ellisSmartAlarms
                        .getSparseSmartAlarm();
                SmartWakeUpHelper smartWakeUpHelper = new SmartWakeUpHelper(mContext);
                AHSSmartAlarmConfig hostSmartAlarms = smartWakeUpHelper
                        .getAllAHSSmartAlarmConfig();
                AHSSmartAlarmConfig hostAlarmsOnlyEnabled = smartWakeUpHelper
                        .getEnabledAHSmartAlarmConfig();
                SparseArray<SmartAlarm> hostAlarmsMap = hostSmartAlarms
                        .getSparseSmartAlarm();
                SparseArray<SmartAlarm> hostAlarmsOnlyOnMap = hostAlarmsOnlyEnabled
                        .getSparseSmartAlarm();
                boolean alarmsAreEqual = false;
                // A count mismatch means the device's count differs from both the full host set
                // and the enabled-only host set; for example, 3 device alarms against 4 host
                // alarms of which 3 are enabled count as a match in size.
                if (ellisSmartAlarmMap.size() != hostAlarmsMap.size()
                        && ellisSmartAlarmMap.size() != hostAlarmsOnlyOnMap.size()) {

                    // With mismatched counts, alarms are rewritten if either side has any enabled
                    // alarm; if neither does, they count as equal.
                    if (ellisSmartAlarms.isAnyAlarmEnabled()
                            || hostSmartAlarms.isAnyAlarmEnabled()) {
                        alarmsAreEqual = false;
                    } else {
                        HostAppLog
                                .d("AHSClientThread: Mismatching number of alarms but none of them are enabled, so no need to update alarm settings on Ellis");
                        alarmsAreEqual = true;
                    }
                } else {
                    // With compatible counts, each host alarm, enabled or not, is compared index
                    // by index with the device's.
                    alarmsAreEqual = doAlarmsMatch(hostAlarmsMap, ellisSmartAlarmMap);
                }
                if (!alarmsAreEqual) {
                    // A mismatch rewrites the device with the host's enabled alarms.
                    sendSmartAlarms();
                } else {
                    HostAppLog.d("AHSClientThread: Alarms match no need to update");
                }
                break;
            default:
                HostAppLog.d("AHSClientThread: Received read request complete"
                        + " for unsupported read characteristic %s", debugCharName);
                break;
        }
        // Only reads that set debugString show useful data; the others show a null message.
        if (mShowDebugDialog) {
            showInDebugDialog(debugCharName, debugString);
        }
    }

    private String getModeName(int mode) {
        String modeString;
        // Valid indices run from 0 to length minus one. Example: with 4 names, mode 3 is named and
        // mode 7 becomes "Unknown mode (7)".
        if (mode >= 0 && mode <= (mModeNames.length - 1)) {
            modeString = mModeNames[mode];
        } else {
            // A fixed locale keeps the formatted number in ASCII digits.
            modeString = String.format(Locale.UK, "Unknown mode (%d)", mode);
        }
        return modeString;
    }

    @Override
    protected void onBLENotification(final BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        String unknownName = characteristic.getUuid().toString();
        String charName = ProfileUtils.lookupUUIDName(characteristic.getUuid(), unknownName);
        HostAppLog.d("AHSClientThread: Received notification for characteristic %s", charName);

        switch (sUUIDMatcher.matchUUID(characteristic.getUuid())) {
            case DATA:
                // Any data chunk cancels the backup timeout, so the timeout only guards the wait
                // for the first chunk, not completion.
                mWakefulTaskManager.cancelRunnable(mLifeLogBackupFailedRunnable);
                HostAppLog.d("AHSClientThread: Got Lifelog data %s ",
                        ProfileUtils.convertByteArrayToMAC(data));
                // A new parser starts for the first chunk or after a finished log; otherwise
                // chunks append to the log in progress.
                if (mLifeLogParser == null || mLifeLogParser.isLifeLogComplete()) {
                    mLifeLogParser = new LifeLogParser();
                }
                mLifeLogParser.addLifeLogData(data);
                // On completion the log goes to the debug provider (when logging), then to the
                // wearable data provider, then the backup hand-off is checked.
                if (mLifeLogParser.isLifeLogComplete()) {
                    updateDebugLifelog();
                    updateLifelogService();
                    lifelogBackupComplete();
                    if (mLifeLogParser.getLifeLog().hasLifebookmark()) {
                        GoogleAnalyticsManager.getInstance(mContext).pushLifeBookmarkEvent(false);
                    }
                }
                break;
            case ACCELEROMETER:
                HostAppLog
                        .d("AHSClientThread: Acc data %s ", ProfileUtils
                                .convertByteArrayToMAC(data));
                // The sensor data timestamp is taken from the current time
                long timestamp = System.currentTimeMillis() * 1000;
                EllisExtensionManager.getInstance(getContext()).sendSensorDataToExtension(
                        timestamp, data);
                break;
            case EVENT:
                HostAppLog.d("AHSClientThread: Got event data %s", ProfileUtils
                        .convertByteArrayToMAC(data));
                AHSEvent event = AHServiceProfile.readEvent(characteristic);
                // Undecodable events come back as null and are ignored.
                if (event != null) {
                    handleEvent(event);
                }
                break;
            case DEBUG:
                HostAppLog
                        .d("AHSClientThread: Got debug data %s ", ProfileUtils
                                .convertByteArrayToMAC(data));
                // Debug notifications carry crash data, reported with device and app details
                // whenever a value is present.
                if (characteristic.getValue() != null) {
                    MTBFUtils.sendCrash(getContext(), Utils.getDeviceName(
                            getContext()), Utils.getDeviceFirmwareVersion(getContext()),
                            Utils.getHostAppVersion(getContext()), Utils
                                    .getDeviceMacAddress(getContext()), characteristic
                                    .getValue());
                }
                break;
            default:
                HostAppLog
                        .d("AHSClientThread: Received notification unsupported notification characteristic %s",
                                charName);
                break;
        }
    }

    /**
     * Checks only keys present on the host side, so device-only alarm indices never cause a
     * mismatch; returns false at the first mismatch.
     */
    private boolean doAlarmsMatch(SparseArray<SmartAlarm> hostSparseSmartAlarms,
            SparseArray<SmartAlarm> ellisSparseSmartAlarms) {
        // Assume they are the same from start
        boolean areEqual = true;
        SmartWakeUpHelper smartWakeUpHelper = new SmartWakeUpHelper(mContext);

        for (int i = 0; i < hostSparseSmartAlarms.size(); i++) {
            int key = hostSparseSmartAlarms.keyAt(i);
            SmartAlarm ellisSmartAlarm = ellisSparseSmartAlarms.get(key);
            SmartAlarm hostSmartAlarm = hostSparseSmartAlarms.get(key);

            // A host alarm missing on the device is fine only if the host alarm is off.
            if (ellisSmartAlarm == null && hostSmartAlarm != null && !hostSmartAlarm.isOn()) {
                HostAppLog
                        .d("AHSClientThread: Alarm with index %d not found on Ellis but the alarm is not enabled so it can be ignored",
                                hostSmartAlarm.getIndex());
            } else if (hostSmartAlarm != null && ellisSmartAlarm != null) {
                // An empty device slot against non-zero host data is an immediate mismatch.
                if (ellisSmartAlarm.getIntValue() == 0 && hostSmartAlarm.getIntValue() != 0) {
                    HostAppLog
                    .d("AHSClientThread: Ellis alarm is empty, but host app has data for the alarm index");
                    areEqual = false;
                    break;
                } else if (hostSmartAlarm.getIntValue() != ellisSmartAlarm.getIntValue()) {
                    HostAppLog
                    .d("AHSClientThread: Alarms with index %d, does not match", key);
                    // When both are one-time alarms, they are compared again under the mask
                    // 0x1effffff.
                    if (hostSmartAlarm.getRepeat() == 0 && ellisSmartAlarm.getRepeat() == 0) {
                        HostAppLog
                        .d("AHSClientThread: Both alarms only fire once");
                        // Compare the alarms without the on/off bit
                        if ((hostSmartAlarm.getIntValue() & 0x1effffff) != (ellisSmartAlarm
                            .getIntValue() & 0x1effffff)) {
                            // The alarms does not match completely...
                            areEqual = false;
                            HostAppLog
                            .d("AHSClientThread: Alarms with index %d, is once alarms but does not match after excluding the on/off bit", key);
                            break;
                        }
                        HostAppLog
                        .d("AHSClientThread: Alarms with index %d, matches after excluding the on/off bit. Updating the host application's alarm to match the same on/off value", key);
                        // Sync the host alarm's on setting with the one on Ellis
                        SmartWakeUpAlarm[] wakeUpAlarms = smartWakeUpHelper.getSmartWakeUpAlarms();
                        for (SmartWakeUpAlarm alarm : wakeUpAlarms) {
                            if (alarm.getAlarmIndex() == ellisSmartAlarm.getIndex()) {
                                alarm.setEnabled(ellisSmartAlarm.isOn());
                                smartWakeUpHelper.saveSmartWakeUpAlarm(alarm);
                            }
                        }
                    } else {
                        // The alarms are different and at least one of them is a repeating one
                        HostAppLog
                        .d("AHSClientThread: Alarms with index %d, does not match and is not a once alarm", key);
                        // Differing alarms where at least one repeats are ignored only when both
                        // are off.
                        if (!hostSmartAlarm.isOn() && !ellisSmartAlarm.isOn()) {
                            HostAppLog
                            .d("AHSClientThread: None of the mismatching alarms with index %d are enabled. No need to update the alarm", key);
                        } else {
                            areEqual = false;
                            break;
                        }
                    }
                }
            } else {
                // Reached when the device lacks the alarm and the host alarm is on, which forces a
                // rewrite.
                HostAppLog
                .d("AHSClientThread: Ellis alarm with index %d, is null", key);
                areEqual = false;
                break;
            }
        }
        return areEqual;
    }

    private void updateDebugLifelog() {
        // Debug provider inserts only happen while logging is enabled; the client is released in
        // finally on every path.
        if (HostAppLog.isLoggable()) {
            ContentProviderClient client = null;
            try {
                client = SmartConnectUtils.getContentProviderClient(mContext,
                        LifeLogProvider.CONTENT_URI);
                if (client != null) {
                    int rowsInserted = client
                            .bulkInsert(LifeLogProvider.CONTENT_URI, mLifeLogParser
                                    .getLifeLog().getContentValues(getContext()));
                    HostAppLog
                            .d("AHSClientThread: %d rows was inserted into the debug provider",
                                    rowsInserted);
                }
            } catch (DeadObjectException e) {
                HostAppLog.d("AHSClientThread: The debug provider died unexpectedly", e);
            } catch (RemoteException e) {
                HostAppLog.d("AHSClientThread: Could not insert into debug provider", e);
            } catch (SecurityException e) {
                HostAppLog.d("AHSClientThread: Not allowed to access debug provider", e);
            } finally {
                if (client != null) {
                    client.release();
                }
            }
        }
    }

    private void updateLifelogService() {
        // Inserts into the wearable data provider unconditionally; failures are logged, and the
        // parsed log is not inserted again.
        ContentProviderClient client = null;

        try {
            client = SmartConnectUtils.getContentProviderClient(mContext,
                    Smartwear.Data.CONTENT_URI);
            if (client != null) {
                int rowsInserted = client
                        .bulkInsert(Smartwear.Data.CONTENT_URI, mLifeLogParser.getLifeLog()
                                .getSmartWearContentValues(getContext()));
                HostAppLog
                        .d("AHSClientThread: %d rows was inserted into the SmartWear provider",
                                rowsInserted);
            }
        } catch (DeadObjectException e) {
            HostAppLog.d("AHSClientThread: The SmartWear provider died unexpectedly", e);
        } catch (RemoteException e) {
            HostAppLog.d("AHSClientThread: Could not insert into SmartWear provider", e);
        } catch (SecurityException e) {
            HostAppLog.d("AHSClientThread: Not allowed to access SmartWear provider", e);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    private void lifelogBackupComplete() {
        // The hand-off happens only for a backup request while the dialog waits in the backup
        // state; then the dialog is marked complete and firmware-update mode is requested.
        if (mLifeLogBackup
                && mFirmwareDialogManager.getDialogState() == FirmwareDialogState.LIFELOG_BACKUP) {
            HostAppLog.d("AHSClientThread: Life log backup complete");
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP_COMPLETE);
            sendModeChange(AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE);
        }
        // Reset on every completed log, so a later periodic log never triggers the firmware
        // hand-off.
        mLifeLogBackup = false;
    }

    @Override
    public void notificationDatabaseChanged() {
        // Posted to this thread's handler so the query and the command run on the client thread,
        // not the receiver's.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                final String sourceEventId = "event._id";
                // Only events with an id above the stored value are queried, in ascending id
                // order. Example: stored 10, rows 11 read, 12 unread, 13 unread gives firstUnread
                // 12, and the next query starts after 12.
                int firstUnread = mSharedPreferences.getInt("preference_first_unread", 0);

                String notifSourceEventId = "sourceId";
                String notifUnread = "readStatus";
                String reg = "packageName";
                String[] projection = {sourceEventId, notifSourceEventId, notifUnread, reg};

                String selection = sourceEventId + ">?";
                String[] selectionArgs = {String.valueOf(firstUnread)};
                Cursor curs = null;
                ContentProviderClient client = null;
                try {
                    client = SmartConnectUtils.getContentProviderClient(mContext,
                            Notification.SourceEvent.URI);
                    // No provider client means nothing is queried or saved.
                    if (client == null)
                        return;

                    curs = client.query(Notification.SourceEvent.URI, projection, selection,
                            selectionArgs, sourceEventId);
                } catch (RemoteException e) {
                    HostAppLog.d("AhsClientThread > notificationDatabaseChanged: "
                            + "SmartConnect provider exception", e);
                }

                if (curs != null) {
                    // find the first unread
                    boolean sourceOk = true;
                    boolean unread = false;
                    while (curs.moveToNext()) {
                        String columnStringValue = curs.getString(curs.getColumnIndex(notifUnread));
                        // readStatus is compared as a string with "false"; the first match ends
                        // the search and records its id.
                        if (columnStringValue.equals(String.valueOf(false))) {
                            unread = true;
                            firstUnread = curs.getInt(curs.getColumnIndex(sourceEventId));
                            sourceOk = isSourceEnabled(curs, mSharedPreferences);
                            break;
                        }
                    }
                    // continue until sourceOk
                    while (!sourceOk && curs.moveToNext()) {
                        sourceOk = isSourceEnabled(curs, mSharedPreferences);
                    }
                    curs.close();

                    // The intent targets this class and goes back through newCommand to
                    // onCommand's send_notification branch, which needs a ready connection.
                    Intent notificationIntent = new Intent(getContext(), AHSClientThread.class);
                    notificationIntent.setAction("action.send_notification");
                    // The LED and vibration settings are fixed values, not taken from preferences.
                    AHSLedConfig ledConfig0 = new AHSLedConfig(true, true, 0, 3, 300, 0);
                    AHSLedConfig ledConfig1 = new AHSLedConfig(false, false, 1, 0, 0, 0);
                    AHSLedConfig ledConfig2 = new AHSLedConfig(false, false, 2, 0, 0, 0);
                    AHSLedConfig[] ledArray = new AHSLedConfig[]{ledConfig0, ledConfig1, ledConfig2};
                    AHSVibrationConfig vibrationConfig = new AHSVibrationConfig(true, false, 0,
                            500, 1);
                    AHSNotificationConfig notifConfig = new AHSNotificationConfig(
                            vibrationConfig, ledArray);
                    notificationIntent.putExtra("notification_config", notifConfig);

                    // With no unread event there is nothing new to alert of
                    if (unread) {
                        acquireWakelock(2000);
                        newCommand(notificationIntent);
                    }
                    // commit writes synchronously, so the next change sees the updated id.
                    mSharedPreferences.edit()
                            .putInt("preference_first_unread", firstUnread)
                            .commit();
                }
                client.release();
            }
        });
    }

    private boolean isSourceEnabled(Cursor curs, SharedPreferences sharedPreferences) {
        // A source counts as enabled when a boolean preference keyed by its package name is true;
        // a missing package name or preference counts as disabled.
        String packageName = curs.getString(curs.getColumnIndex("packageName"));
        return packageName != null
                && sharedPreferences.getBoolean(packageName, false);
    }

    private void forceAccessoryCrash() {
        BluetoothGattCharacteristic controlPoint = getRequestManager().getGattChara(
                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID,
                AHServiceProfile.AHS_CONTROL_POINT_UUID);
        // Writes the value CONTROL_POINT_FORCE_CRASH to the control point and queues it with a
        // null callback, unlike the other requests.
        controlPoint = AHServiceProfile.setAHSControlPointValue(controlPoint,
                CONTROL_POINT_FORCE_CRASH);
        if (controlPoint != null) {
            getRequestManager().addRequest(controlPoint, null,
                    Request.REQUEST_TYPE.WRITE);
            HostAppLog.d("AHSClientThread: Added request for Accessory crash");
        } else {
            HostAppLog.d("AHSClientThread: Control Point Chara is null after set");
        }

    }

    private final Runnable mCancelMessageNotification = new Runnable() {

        @Override
        public void run() {
            // Cancels only if a message is still showing, so a newer alarm or call notification is
            // left in place.
            if (mEllisNotificationManager.getCurrentNotification() == EllisNotificationManager.NotificationTypes.MESSAGE) {
                mEllisNotificationManager
                        .cancelNotification(EllisNotificationManager.NotificationTypes.MESSAGE);
            }
        }
    };

    private Runnable mMTBFRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads uptime, reschedules itself for five hours and records the run time that
            // periodicMTBF uses to compute its delay.
            getUpTime();
            mWakefulTaskManager.addScheduleRunnable(mMTBFRunnable, MTBF_PERIODICITY);
            mLastMTBFTime = System.currentTimeMillis();
        }
    };

    private Runnable mLifelogUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls getLifeLogData, which queues a read and schedules this runnable again.
            getLifeLogData();
        }
    };

    private final Runnable mLifeLogBackupFailedRunnable = new Runnable() {

        @Override
        public void run() {
            HostAppLog.d("AHSClientThread: Life log backup timed out");
            // On backup timeout, the fw_force_update resource decides: when true, the flow
            // continues to firmware update as if the backup had finished; otherwise the dialog is
            // marked failed.
            if (mContext.getResources()
                    .getBoolean(R.bool.fw_force_update)) {
                HostAppLog
                        .d("AHSClientThread: Life log backup failed, but the OTA was force. Continuing anyway");
                mFirmwareDialogManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP_COMPLETE);
                sendModeChange(AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE);
            } else {
                mFirmwareDialogManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP_FAILED);
            }
        }
    };

    private void updateSmartConnectRegistration(boolean connected) {
        // Reports the connection state under this app's package name.
        SmartConnectUtils.updateConnectionRegistration(getContext(),
                getContext().getPackageName(), connected);
        if (connected) {
            String macAddress = Utils.getDeviceMacAddress(getContext());
            // The address is registered only on connect and only when checkBluetoothAddress
            // accepts it; an invalid or empty address is skipped.
            if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                SmartConnectUtils.updateMacAddressRegistration(getContext(),
                        getContext().getPackageName(), macAddress);
            }
        }
    }
}
