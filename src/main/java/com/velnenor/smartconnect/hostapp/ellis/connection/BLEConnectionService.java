/*
 * Runs as a sticky Android service that owns one GATT connection to an accessory, reconnects after
 * drops and decides whether the connected device is in normal or DFU mode. Work from
 * onStartCommand, connection creation and every delayed retry or timeout runnable is posted to one
 * HandlerThread, whose Handler is also handed to mGattCallback. Each timer is paired with a
 * partial wake lock. After a successful connect it discovers services and queues a read of the
 * appearance characteristic through RequestManager. The reply then starts the device-info client,
 * notifies the DFU client, or clears the service cache and discovers again. Queued requests are
 * sent one at a time: mCurrentRequest holds the one in flight, and each GATT result or Observer
 * update tries to send the next. Connection changes reach clients as ThreadManager commands and
 * show up as a foreground or dismissible notification.
 */
package com.velnenor.smartconnect.hostapp.ellis.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.accessories.iddprobe.domain.FotaStates;
import com.velnenor.bluetoothleutils.BLEConstants;
import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.bluetoothleutils.profiles.DFUProfile;
import com.velnenor.bluetoothleutils.profiles.GenericAccessProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.debug.ReliabilityTestUtils;
import com.velnenor.smartconnect.hostapp.ellis.debug.UnsupportedHardwareActivity;
import com.velnenor.smartconnect.hostapp.ellis.extension.EllisExtensionManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogManager;
import com.velnenor.smartconnect.hostapp.ellis.firmware.FirmwareDialogState;
import com.velnenor.smartconnect.hostapp.ellis.receivers.BondStateReceiver;
import com.velnenor.smartconnect.hostapp.ellis.receivers.LocaleReceiver;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.ellis.request.RequestCallback;
import com.velnenor.smartconnect.hostapp.ellis.request.RequestManager;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.ProbeUtils;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.service.HostAppService;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Handles Bluetooth state changes
 */
public class BLEConnectionService extends HostAppService implements RequestCallback, Observer {

    /**
     * Disconnects from Bluetooth le service if currently connected.
     */
    public static final String ACTION_DISCONNECT = "com.velnenor.smartconnect.hostapp.ellis.action.disconnect";

    /**
     * Connects to Bluetooth le service if not already connected or attempting a connect.
     */
    public static final String ACTION_CONNECT = "com.velnenor.smartconnect.hostapp.ellis.action.createConnection";

    /**
     * Stops the service and disconnects.
     */
    public static final String ACTION_STOP_SELF = "com.velnenor.smartconnect.hostapp.ellis.action.stop_self";

    /**
     * Broadcast when battery status is updated
     */
    public static final String ACTION_BATTERY_STATUS_UPDATED = "com.velnenor.smartconnect.hostapp.ellis.action.battery_status_updated";

    /**
     * Broadcast when device info has been updated
     */
    public static final String ACTION_DEVICE_INFO_UPDATED = "com.velnenor.smartconnect.hostapp.ellis.action.device_info_updated";

    /**
     * Broadcast when device info update failed
     */
    public static final String ACTION_DEVICE_INFO_UPDATE_FAILED = "com.velnenor.smartconnect.hostapp.ellis.action.device_info_update_failed";

    /**
     * Updates the current notification.
     */
    public static final String ACTION_UPDATE_NOTIFICATION = "com.velnenor.smartconnect.hostapp.ellis.action.update_notification";

    /**
     * Reboot action to intent when a reboot has been performed.
     */
    public static final String REBOOT_ACTION = "REBOOT_ACTION";

    /**
     * The amount of milliseconds until retrying to reconnect.
     */
    private static final int DFU_RETRY_DELAY = 10 * 1000;

    /**
     * The amount of milliseconds until the DFU connection is considered failed.
     */
    private static final int DFU_CONNECTION_FAILED_DELAY = DFU_RETRY_DELAY * 2;

    /**
     * The amount of milliseconds to wait between tries.
     */
    private static final int DISCOVERY_RETRY_DELAY = 15 * 1000;

    /**
     * Appearance for normal mode.
     */
    private static final int ELLIS_NORMAL_APPEARANCE = 1088;

    /**
     * Name of the Gatt handler thread.
     */
    private static final String GATT_HANDLER_THREAD_NAME = "GATT_HANDLER_THREAD";

    /**
     * The lifelog app pkg name.
     */
    private static final String LIFELOG_APP_PKG_NAME = "com.velnenor.lifelog";

    /**
     * Max times it will try to discover services.
     */
    private static final int MAX_DISCOVERY_TRIES = 2;

    /**
     * Lowest allowed battery level to start a DFU
     */
    public static final int LOWEST_ALLOWED_DFU_BATTERY_LEVEL = 10;

    /**
     * Old Firmware version number.
     */
    private static final int OLD_FIRMWARE_VERSION_INT = 50000;

    /**
     * String containing the Samsung manufacturer.
     */
    private static final String SAMSUNG_MANUFACTURER_STRING = "samsung";

    /**
     * The stack's generic GATT error status, which the SDK doesn't name.
     */
    private static final int GATT_ERROR = 133;

    /**
     * Tested against the first octet of the device address in
     * isDisconnectCausedByLollipopRandomAddressBug; 0x40 selects bit 6 of that octet.
     */
    private static final int RANDOM_RESOLVABLE_MAC_ADDRESS_BIT_MASK = 0x40;

    /**
     * The EllisAppCore instance.
     */
    private EllisAppCore mAppCore;

    /**
     * The BluetoothAdapter for this device.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The BluetoothManager for Android.
     */
    private BluetoothManager mBluetoothManager;

    /**
     * The bonding event receiver.
     */
    private BondStateReceiver mBondStateReceiver;

    /**
     * Request sent to the GATT and still awaiting its result; null lets getNewRequest fetch the
     * next one. handleRequestResult clears it after each result and connect handling clears it
     * too, so at most one queued operation is in flight at a time.
     */
    private Request mCurrentRequest;

    /**
     * The FirmwareDialogManager used for showing dialogs to indicate DFU.
     */
    private FirmwareDialogManager mFirmwareDialogManager;

    /**
     * Handler on mGattHandlerThread. Start commands, createConnection and all retry and timeout
     * runnables run here, and isOnGattThread compares against its looper thread. It is created in
     * onCreate, so nothing that posts to it may run before then.
     */
    private Handler mGattHandler;

    /**
     * Looper thread behind mGattHandler; its uncaught exceptions go to the application object, and
     * onDestroy quits it.
     */
    private HandlerThread mGattHandlerThread;

    /**
     * The locale receiver to receive changes in the default locale.
     */
    private LocaleReceiver mLocaleReceiver;

    /**
     * The NotificationManager used for showing notifications.
     */
    private NotificationManager mNotificationManager;

    /**
     * The RequestManager instance.
     */
    private RequestManager mRequestManager;

    /**
     * The wake lock used for the request callback.
     */
    private WakeLock mRequestWakeLock;

    /**
     * The app shared preferences.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * The services or cache have been cleared.
     */
    private boolean mServicesCleared = false;

    /**
     * The ThreadManager used for sending commands between the client and service without context change.
     */
    private ThreadManager mThreadManager;

    /**
     * If Discovery is ongoing or not.
     */
    private boolean mDiscoveryStarted = false;

    /**
     * Last reconnection attempt failed.
     */
    private boolean mDoneFailReconnect = false;

    /**
     * Waiting for a connection for doing DFU.
     */
    private boolean mWaitingForDFU = false;

    /**
     * The current state that is shown as a notification.
     */
    private int mNotificationState = -1;

    /**
     * The amount of discovery retries.
     */
    private int mDiscoveryTries = 0;

    /**
     * Set when handleBatteryUpdate sends the factory reset command for firmware below
     * OLD_FIRMWARE_VERSION_INT, so a later battery update takes the backup branch instead of
     * sending the reset again; that branch clears it.
     */
    private boolean mFactoryReset = false;

    /**
     * Holds the current BluetoothGatt, its device, and the last connection state and status; every
     * connect, disconnect, discovery and request path reads them from here.
     */
    private final ConcurrentGattWrapper mGattWrapper = new ConcurrentGattWrapper();

    /**
     * GATT event handler; onCreate calls initCallback with this service and mGattHandler before
     * any connection is opened.
     */
    private final BLEGattCallback mGattCallback = new BLEGattCallback() {

        // Handles connection changes in three cases: connected with GATT_SUCCESS, connected with
        // GATT_ERROR, and anything else, which is treated as a lost link. Callbacks rejected by
        // mGattWrapper.compare are ignored, and so are callbacks that repeat the stored state and
        // status. This keeps a doubled disconnect callback from starting two reconnects.
        @Override
        public void onBLEConnectionStateChange(final BluetoothGatt gatt, int status, int state) {
            HostAppLog.d("onBLEConnectionStateChange > onBLEConnectionStateChange: status %d state %d", status, state);
            if (!mGattWrapper.compare(gatt)) {
                HostAppLog.d("BLEConnectionService > onBLEConnectionStateChange: Wrong gatt instance ignoring the callback");
            } else if (mGattWrapper.getConnectionState() == state
                    && mGattWrapper.getConnectionStatus() == status) {
                HostAppLog.w("BLEConnectionService > onBLEConnectionStateChange: Connection callback called twice with the same state %d and status %d. Ignoring the duplicate callback",
                        state, status);
            } else {
                // State and status are stored before logging and branching, so
                // logConnectionStatusToProbes, isConnected and the client notifications below see
                // the new values.
                mGattWrapper.setConnectionState(state);
                mGattWrapper.setConnectionStatus(status);

                logConnectionStatusToProbes();

                // Every accepted change cancels the discovery retry and DFU retry timers. The DFU
                // connection-failed timer is only stopped on a successful connect, so after a drop
                // it can still fire.
                stopDiscoveryRetryTimer();
                stopDFURetryTimeoutTimer();

                // Successful connect: resets the discovery counters and cache flag, and drops
                // queued requests and notification registrations left from the previous link
                // before discovery begins.
                if (BluetoothProfile.STATE_CONNECTED == state && status == BluetoothGatt.GATT_SUCCESS) {
                    saveConnectionTime();
                    stopDFUConnectionTimeoutTimer();
                    mDiscoveryTries = 0;
                    mServicesCleared = false;
                    mDiscoveryStarted = false;
                    // A NullPointerException from clearing the queue or unregistering
                    // notifications is only logged, so connect handling still reaches discovery.
                    try {
                        mRequestManager.clearRequestQueue();
                        mRequestManager.unregisterAllNotifications(gatt);
                    } catch (NullPointerException e) {
                        HostAppLog.d("NPE during registerForNotification on GATT.");
                    }
                    // Cleared here so a request from the previous link cannot block getNewRequest
                    // on the new one.
                    mCurrentRequest = null;
                    // Shows the connecting text, not connected, because the appearance read that
                    // tells normal from DFU mode is still to come; the call also puts the service
                    // in the foreground.
                    showStateNotification(BluetoothProfile.STATE_CONNECTING);
                    mAppCore.setConnectionState(true);

                    boolean discoveryStarted = startServiceDiscovery();
                    HostAppLog.d("onBLEConnectionStateChange: Connect handling done, started discovery %s", discoveryStarted);
                } else if (BluetoothProfile.STATE_CONNECTED == state
                        && GATT_ERROR == status) {
                    // Connected but with GATT_ERROR: when the manufacturer check matches, the code
                    // only waits for the next callback; otherwise it calls connect on the same
                    // gatt.
                    if (isDisconnectCausedByMalfunctioningSamsungPhone(status)) {
                        HostAppLog.d("onBLEConnectionStateChange: Connected but with error (133), will wait for stack to solve it");
                    } else {
                        mGattWrapper.getGatt().connect();
                        HostAppLog.d("onBLEConnectionStateChange: Connected but with error (133), will  trigger a new connection");
                    }
                } else {
                    // Lost link: the notification, the app core and both client groups are updated
                    // first, using the state just stored.
                    showStateNotification(BluetoothProfile.STATE_DISCONNECTED);
                    mAppCore.setConnectionState(false);
                    notifyAllClients();
                    notifyDFUClient();
                    HostAppLog.d("Lost connection trying to reconnect");
                    BluetoothDevice bluetoothDevice = mGattWrapper.getGattDevice();
                    // Firmware below OLD_FIRMWARE_VERSION_INT on a bonded device is unpaired
                    // before reconnecting. For example, a version below 50000 with BOND_BONDED
                    // calls unpairDevice; a version of 50000 or more keeps the bond.
                    if (com.velnenor.smartconnect.hostapp.ellis.utils.Utils
                            .getDeviceFirmwareVersionInt(BLEConnectionService.this) < OLD_FIRMWARE_VERSION_INT
                            && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        HostAppLog.d("Old version with bonding found, unpairing");
                        mGattWrapper.unpairDevice();
                    }

                    // The two detected cases close the gatt and open a fresh one through
                    // createConnection; every other disconnect calls connect on the existing gatt
                    // to resume.
                    if (isDisconnectCausedByLollipopRandomAddressBug(status, mGattWrapper.getGattDeviceAddress())) {
                        HostAppLog.d("BLEConnectionService > onBLEConnectionStateChange: Lollipop random address bug detected. Will close gatt and connect directly");
                        closeGattAndCreateConnection();
                    } else if (isDisconnectCausedByMalfunctioningSamsungPhone(status)) {
                        HostAppLog.d("BLEConnectionService > onBLEConnectionStateChange: Malfunctioning Samsung phone detected. Will close gatt and connect directly");
                        closeGattAndCreateConnection();
                    } else {
                        HostAppLog.d("Trying to reconnect!!");
                        mGattWrapper.getGatt().connect();
                    }
                    // mWaitingForDFU is set by sendRequest when a mode write asks for
                    // FIRMWARE_UPDATE, so this drop is the device restarting into DFU mode. It
                    // arms a 10 s retry that rebuilds the connection and a 20 s deadline that
                    // reports a failed update. The next state change cancels the retry, but only a
                    // successful connect cancels the deadline.
                    if (mWaitingForDFU) {
                        mWaitingForDFU = false;
                        startDFUConnectionTimeoutTimer();
                        startDFURetryTimeoutTimer();
                    }
                    HostAppLog.d("BLEConnectionService > onBLEConnectionStateChange: Disconnect handling done");
                }
            }
        }

        // Discovery result. On success it clears the reconnect flag, hands the services to
        // RequestManager and queues the appearance read. If the appearance characteristic is
        // missing, the first miss clears the service cache and a second miss disconnects, which
        // keeps the two from looping.
        @Override
        public void onBLEServiceDiscovered(final BluetoothGatt gatt, int status) {
            HostAppLog.d("onBLEServiceDiscovered: status %d", status);
            mDiscoveryStarted = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stops the retry that startServiceDiscovery or clearAndDiscover armed before
                // calling discoverServices.
                stopDiscoveryRetryTimer();
                mDoneFailReconnect = false;
                Utils.logServices(gatt.getServices());
                mRequestManager.updateServiceList(gatt.getServices());
                // getAppearance returns false only when the discovered services lack the
                // appearance characteristic.
                if (!getAppearance()) {
                    if (!mServicesCleared) {
                        mServicesCleared = true;
                        mGattWrapper.clearServiceCache();
                    } else {
                        HostAppLog.d("onBLEServiceDiscovered: Service cache cleared but not appearance chara. Unable to continue disconnecting!");
                        gatt.disconnect();
                    }
                }
            } else {
                HostAppLog.d("onBLEServiceDiscovered: Discovery failed with error %d", status);
                // Status 129 is handled by clearing the service cache before the retry logic below
                // runs.
                if (129 == status) {
                    HostAppLog.d("onBLEServiceDiscovered: %s means there is no cache available, will try to create one with a refresh");
                    mGattWrapper.clearServiceCache();
                }

                // Failure escalation: up to MAX_DISCOVERY_TRIES (2) timed retries, then a forced
                // reconnect with mDoneFailReconnect set. Trace: the first failure with tries 0
                // sets tries to 1 and retries in 15 s; the next sets 2 and retries; the third
                // reconnects. Connect resets tries but not the flag, so the first failure after
                // that reconnect disconnects.
                if (mDoneFailReconnect) {
                    mDoneFailReconnect = false;
                    disconnect();
                } else if (mDiscoveryTries < MAX_DISCOVERY_TRIES) {
                    mDiscoveryTries++;
                    startDiscoveryRetryTimer();
                } else {
                    mDoneFailReconnect = true;
                    reconnect();
                }
            }
        }

        // Each read and write result goes to handleRequestResult. Descriptor results are reported
        // against their owning characteristic, which is how REG_NOTIFY and UNREG_NOTIFY requests,
        // sent as descriptor writes, complete.
        @Override
        public void onBLECharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleRequestResult(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onBLECharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleRequestResult(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onBLEDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleRequestResult(descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onBLEDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleRequestResult(descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS);
        }

        // RSSI readings are only logged.
        @Override
        public void onBLEReadRemoteRSSI(BluetoothGatt gatt, int rssi, int status) {
            HostAppLog.d("onBLEReadRemoteRSSI: RSSI %d status %d", rssi, status);
        }

    };

    /**
     * Runnable that retries the connection while waiting for DFU.
     */
    private final Runnable mRetryDFUConnectionRunnable = new Runnable() {

        // Runs DFU_RETRY_DELAY (10 s) after the DFU-mode drop unless a state change cancels it.
        // The address is read before disconnect() closes the gatt and is then used to open a new
        // connection; with no address nothing is opened. The wake lock taken by
        // startDFURetryTimeoutTimer is released at the end.
        @Override
        public void run() {
            HostAppLog.d("mRetryDFUConnectionRunnable: Reconnect timeout, trying a new connection");
            String deviceAddress = mGattWrapper.getGattDeviceAddress();
            disconnect();
            if (!TextUtils.isEmpty(deviceAddress)) {
                createConnection(deviceAddress);
            } else {
                HostAppLog.d("mRetryDFUConnectionRunnable: No bluetooth device available unable to create a connection");
            }
            if (mDFUReconnectWakeLock != null && mDFUReconnectWakeLock.isHeld()) {
                mDFUReconnectWakeLock.release();
            }
        }

    };

    /**
     * Runnable that shows the failed update dialog and disconnects.
     */
    private final Runnable mDFUConnectionFailedRunnable = new Runnable() {

        // Runs DFU_CONNECTION_FAILED_DELAY (20 s) after the DFU-mode drop unless a successful
        // connect cancels it first. It sets the failed dialog state, asks a client to show the
        // failed notification, disconnects and releases the wake lock from
        // startDFUConnectionTimeoutTimer.
        @Override
        public void run() {
            HostAppLog.d("mDFUConnectionFailedRunnable: DFU reconnected failed. Showing DFU failed dialog and disconnecting");
            mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_FAILED);
            mThreadManager.sendClientCommand(new Intent("action.show_failed_dfu_notification"));
            disconnect();
            if (mDFUConnectionWakeLock != null && mDFUConnectionWakeLock.isHeld()) {
                mDFUConnectionWakeLock.release();
            }
        }

    };

    /**
     * The wake lock used for going from normal mode to DFU.
     */
    private WakeLock mDFUReconnectWakeLock;

    /**
     * The wake lock used for the DFU connection timeout.
     */
    private WakeLock mDFUConnectionWakeLock;

    /**
     * The wake lock used for service discovery retry;
     */
    private WakeLock mDiscoveryRetryWakeLock;

    /**
     * Runs DISCOVERY_RETRY_DELAY (15 s) after a discovery start or failure. While still connected
     * it calls discoverServices directly, not startServiceDiscovery, so it neither re-arms the
     * timer nor sets mDiscoveryStarted; otherwise it forces a reconnect.
     */
    private final Runnable mRetryDiscoveryRunnable = new Runnable() {

        @Override
        public void run() {
            HostAppLog.d("mRetryDiscoveryRunnable: Discovery retry started");
            if (mGattWrapper.getGatt() != null && mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                mGattWrapper.getGatt().discoverServices();
            } else {
                reconnect();
            }
            if (mDiscoveryRetryWakeLock != null && mDiscoveryRetryWakeLock.isHeld()) {
                mDiscoveryRetryWakeLock.release();
            }
        }

    };

    /**
     * Wires singletons and system services, then starts the handler thread before initCallback so
     * the callback receives a live handler. All four wake locks are not reference counted:
     * repeated acquire calls from the start*Timer methods are undone by a single release when a
     * timer fires or is stopped. Receivers registered here are unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mAppCore = (EllisAppCore) getApplication();
        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
        mRequestManager = RequestManager.getInstance();
        // Registering as an Observer makes RequestManager changes call update(), which tries to
        // send the next queued request.
        mRequestManager.addObserver(this);
        mThreadManager = ThreadManager.getInstance(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mGattHandlerThread = new HandlerThread(GATT_HANDLER_THREAD_NAME);
        // Uncaught exceptions on the GATT thread go to the application object, which serves as the
        // handler.
        mGattHandlerThread.setUncaughtExceptionHandler(mAppCore);
        mGattHandlerThread.start();
        mGattHandler = new Handler(mGattHandlerThread.getLooper());
        mGattCallback.initCallback(this, mGattHandler);

        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        mRequestWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Request wake lock");
        mRequestWakeLock.setReferenceCounted(false);

        mDFUReconnectWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "DFU reconnect wake lock");
        mDFUReconnectWakeLock.setReferenceCounted(false);

        mDFUConnectionWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "DFU connection timeout wake lock");
        mDFUConnectionWakeLock.setReferenceCounted(false);

        mDiscoveryRetryWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Discovery retry wake lock");
        mDiscoveryRetryWakeLock.setReferenceCounted(false);

        mLocaleReceiver = new LocaleReceiver();
        registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        mBondStateReceiver = new BondStateReceiver();
        registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGattHandlerThread != null) {
            // quitSafely still delivers messages already due but drops delayed ones, so pending
            // retry and timeout runnables do not run after destruction.
            mGattHandlerThread.quitSafely();
        }

        // Closing the gatt and leaving the RequestManager observers keeps queue changes from
        // reaching a destroyed service.
        mGattWrapper.closeGatt();
        mRequestManager.deleteObserver(this);

        EllisExtensionManager.getInstance(this).tearDown();

        // Each wake lock is released only if held, since any timer may be pending when the service
        // stops.
        if (mRequestWakeLock != null && mRequestWakeLock.isHeld()) {
            mRequestWakeLock.release();
        }
        if (mDFUReconnectWakeLock != null && mDFUReconnectWakeLock.isHeld()) {
            mDFUReconnectWakeLock.release();
        }
        if (mDFUConnectionWakeLock != null && mDFUConnectionWakeLock.isHeld()) {
            mDFUConnectionWakeLock.release();
        }
        if (mDiscoveryRetryWakeLock != null && mDiscoveryRetryWakeLock.isHeld()) {
            mDiscoveryRetryWakeLock.release();
        }

        unregisterReceiver(mLocaleReceiver);
        unregisterReceiver(mBondStateReceiver);
    }

    /**
     * Each command is handled on the GATT thread. A null intent, which the system sends when
     * restarting a START_STICKY service, and REBOOT_ACTION both reconnect to the stored address
     * when Bluetooth is on. All other actions are routed by name.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags,
                              int startId) {
        if (null != intent && !REBOOT_ACTION.equals(intent.getAction())) {
            mGattHandler.post(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();
                    if (TextUtils.isEmpty(action)) {
                        HostAppLog.d("BLEConnectionService: intent action was empty or null");
                    } else {
                        HostAppLog.d("BLEConnectionService: intent action %s", action);
                        // stopSelf leads to onDestroy, which closes the gatt and releases all wake
                        // locks.
                        if (ACTION_STOP_SELF.equals(action)) {
                            HostAppLog.d("Stop action received, stopping self");
                            stopSelf();
                        } else if (ACTION_CONNECT.equals(action)
                                && null != extras
                                && extras.containsKey("Address")) {

                            // ACTION_CONNECT without an Address extra matches none of the branches
                            // and is logged as unknown. When already connected to this address,
                            // the companion app is launched only if ViaNFC is true; otherwise
                            // nothing happens.
                            String devAddress = extras.getString("Address");
                            if (!isConnected(devAddress)) {
                                createConnection(devAddress);
                            } else {
                                if (extras.getBoolean("ViaNFC", false)) {
                                    HostAppLog.d("Starting lifelog!");
                                    tryToLaunchLifelog();
                                }
                            }
                        } else if (ACTION_DISCONNECT.equals(action)) {
                            disconnect();
                        } else if (ACTION_DEVICE_INFO_UPDATED.equals(action)) {
                            handleDeviceInfoUpdate();
                        } else if (ACTION_BATTERY_STATUS_UPDATED.equals(action)) {
                            handleBatteryUpdate();
                        } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
                            refreshNotification();
                        } else if ("action.send_mode_change".equals(action)) {
                            // Mode change intents are forwarded unchanged to the client thread.
                            mThreadManager.sendClientCommand(intent);
                        } else {
                            HostAppLog.d("onStartCommand: Unknown action %s", action);
                        }
                    }
                }

            });
        } else {
            HostAppLog.d("BLEConnectionService > onStartCommand: Null intent trying to reconnect to last known address");
            mGattHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The address was saved by storeDeviceAddress; if none is stored, a restart
                    // leaves the service idle.
                    String deviceAddress = Utils.getDeviceMacAddress(BLEConnectionService.this, false);
                    if (!TextUtils.isEmpty(deviceAddress)) {
                        if (mBluetoothAdapter.isEnabled()) {
                            HostAppLog.d("BT Adapter is enabled: Connect to A1 device");
                            createConnection(deviceAddress);
                        } else {
                            HostAppLog.d("BT Adapter is disabled: Do not connect to A1 device");
                        }
                    }
                }

            });
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Always runs on the GATT thread: calls from other threads post themselves there and return.
     * Invalid addresses are dropped. With Bluetooth off, the address is stored and the adapter
     * enabled, and a later connect intent does the connecting. For the device already wrapped, a
     * live GATT link or a CONNECTING state makes the call a no-op. A device that is bonding waits
     * for the bond event; otherwise a gatt is opened and the address stored.
     */
    private synchronized void createConnection(final String devAddress) {
        if (!isOnGattThread()) {
            mGattHandler.post(new Runnable() {
                @Override
                public void run() {
                    createConnection(devAddress);
                }
            });
        } else if (!BluetoothAdapter.checkBluetoothAddress(devAddress)) {
            HostAppLog.d("BLEConnectionService: Invalid MAC address %s", devAddress);
        } else {
            BluetoothDevice newDevice = mBluetoothAdapter.getRemoteDevice(devAddress);
            HostAppLog.d("BLEConnectionService: BluetoothDevice created %s", newDevice);

            if (!mBluetoothAdapter.isEnabled()) {
                HostAppLog.d("BLEConnectionService > createConnection: Bluetooth adapter not enabled, storing device address %s. Enabling adapter and waiting for a new connectintent", devAddress);
                storeDeviceAddress(devAddress);
                mBluetoothAdapter.enable();
            } else {

                BluetoothDevice oldDevice = mGattWrapper.getGattDevice();
                if (newDevice.equals(oldDevice)) {
                    // The duplicate guard applies only when the new address is the wrapped device;
                    // a different device goes straight to openGatt.
                    if (mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).contains(newDevice)) {
                        HostAppLog.d("BLEConnectionService > createConnection: Already connected to %s", devAddress);
                        return;
                    } else if (mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
                        HostAppLog.d("BLEConnectionService > createConnection: Already connecting to %s", devAddress);
                        return;
                    }
                }
                if (newDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    HostAppLog.d("BLEConnectionService: BluetoothDevice is bonding with the phone, waiting for a new event when it is done");
                } else {
                    mGattWrapper.openGatt(this, newDevice, mGattCallback);
                    // Marked CONNECTING right away, so a second createConnection before the first
                    // callback stops at the guard above.
                    mGattWrapper.setConnectionState(BluetoothProfile.STATE_CONNECTING);
                    HostAppLog.d("BLEConnectionService: Attempting to connect to %s", newDevice);
                    storeDeviceAddress(devAddress);
                }
            }
        }
    }

    /**
     * Disconnect and close the gatt instance.
     */
    private synchronized void disconnect() {
        HostAppLog.d("BLEConnectionService > disconnect: Disconnecting from %s, is gatt null? %s",
                mGattWrapper.getGattDeviceAddress() != null ? mGattWrapper.getGattDeviceAddress() : "Unknown",
                mGattWrapper.getGatt() == null);
        mGattWrapper.closeGatt();
        showStateNotification(BluetoothProfile.STATE_DISCONNECTED);
        mAppCore.setConnectionState(false);
        notifyAllClients();
        notifyDFUClient();
    }

    /**
     * Disconnects from the current device and connects again.
     */
    private synchronized void reconnect() {

        if (mGattWrapper.getGattDeviceAddress() == null) {
            HostAppLog.d("Unable force reconnect to device, because the bluetooth device is null. Disconnecting instead");
            disconnect();
        } else {
            String deviceAddress = mGattWrapper.getGattDeviceAddress();

            HostAppLog.d("BLEConnectionService > reconnect: Force reconnecting to %s", deviceAddress);

            disconnect();
            createConnection(deviceAddress);
        }
    }

    /**
     * Store the device address.
     *
     * @param devAddress The Bluetooth le device address
     */
    private void storeDeviceAddress(String devAddress) {
        if (!TextUtils.equals(
                devAddress,
                Utils.getDeviceMacAddress(this, false))) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("preference_device_mac_address", devAddress);
            editor.remove("preference_device_firmware_version");
            editor.apply();
        }
    }

    /**
     * True only when the address matches the wrapped device and the state is CONNECTED with
     * GATT_SUCCESS. CONNECTING, or connected with an error status, gives false, so ACTION_CONNECT
     * calls createConnection, whose own guard then decides.
     */
    private synchronized boolean isConnected(String devAddress) {
        return TextUtils.equals(devAddress, mGattWrapper.getGattDeviceAddress())
                && mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED
                && mGattWrapper.getConnectionStatus() == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Log the current connection status to Probes.
     */
    private void logConnectionStatusToProbes() {
        // The connection broadcast depends on the broadcast_connection_status resource; the probe
        // log is written every time.
        if (getResources().getBoolean(R.bool.broadcast_connection_status)) {
            ReliabilityTestUtils.sendConnectChange(this, mGattWrapper.getConnectionState(), mGattWrapper.getConnectionStatus());
        }

        ProbeUtils.logConnectionStatus(this, mGattWrapper.getGatt() == null, mGattWrapper.getConnectionState());
    }

    /**
     * Reads the address before closing the gatt, then opens a fresh gatt for it via
     * createConnection instead of reusing the old one.
     */
    private void closeGattAndCreateConnection() {
        String deviceAddress = mGattWrapper.getGattDeviceAddress();
        mGattWrapper.closeGatt();
        createConnection(deviceAddress);
    }

    private void saveConnectionTime() {
        // Timestamp in milliseconds, written on every successful connect.
        mSharedPreferences.edit().putLong("preference_time_last_connection", System.currentTimeMillis()).apply();
    }

    /**
     * Starts service discovery.
     *
     * @return True if successfully started.
     */
    private boolean startServiceDiscovery() {
        boolean result = false;
        HostAppLog.d("BLEConnectionService > startServiceDiscovery: Discovery already started %s", mDiscoveryStarted);
        if (mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED
                && !mDiscoveryStarted) {
            mDiscoveryStarted = true;
            startDiscoveryRetryTimer();
            result = mGattWrapper.getGatt().discoverServices();
        }
        return result;
    }

    /**
     * Hands the result to the current request's callback where the existing rule allows, then
     * always clears mCurrentRequest and tries the next request, so one result never stalls the
     * queue.
     */
    private void handleRequestResult(BluetoothGattCharacteristic characteristic, boolean isSuccessful) {
        if (characteristic != null) {
            HostAppLog.d("UUID: %s successful: %s", characteristic.getUuid(), isSuccessful);
        }
        // The request callback runs on success, and on failure only for this service's own
        // appearance read, which it retries. A client's failure just drops the current request
        // and moves on to the next one.
        if (mCurrentRequest != null && mCurrentRequest.getRequestCallback() != null
                && (isSuccessful || mCurrentRequest.getRequestCallback() == this)) {
            mCurrentRequest.getRequestCallback().onRequestComplete(characteristic, isSuccessful,
                    mCurrentRequest.getType());
        }
        // Must come before getNewRequest, which fetches only when mCurrentRequest is null.
        mCurrentRequest = null;

        getNewRequest();
    }

    /**
     * Looks up the appearance characteristic among the discovered services and queues a READ with
     * this service as its callback. Queuing does not send it; sending happens in getNewRequest,
     * reached from update() or after the previous result. Returns false only when the
     * characteristic is missing.
     */
    private boolean getAppearance() {
        BluetoothGattCharacteristic chara = mRequestManager.getGattChara(GenericAccessProfile
                .GENERIC_ACCESS_SERVICE_UUID, GenericAccessProfile.APPEARANCE_UUID);
        boolean success = false;
        if (chara != null) {
            mRequestManager.addRequest(chara, this,
                    Request.REQUEST_TYPE.READ);
            success = true;
        } else {
            HostAppLog.d("getAppearance: Appearance chara is null");
        }

        return success;
    }

    /**
     * Handles the result of this service's own appearance reads. A failed read is queued again
     * while still connected. A successful read picks the mode: appearance 1088 with the mode
     * characteristic present means normal mode. Otherwise, if the cache was already cleared, the
     * DFU control point means DFU mode and its absence disconnects. If the cache was not cleared
     * yet, it is cleared and discovery runs again. Trace: 1088 without the mode characteristic
     * first calls clearAndDiscover; if the next read again lacks a match and the DFU
     * characteristic exists, DFU handling runs.
     */
    @Override
    public void onRequestComplete(final BluetoothGattCharacteristic characteristic, final boolean isSuccessful, final Request.REQUEST_TYPE type) {
        // Acquire the request wake lock, will be released once chacteristic read
        // is processed
        mRequestWakeLock.acquire();

        // The wake lock taken above is held until this posted work finishes, and the finally block
        // releases it even if the handling throws.
        mGattHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (characteristic == null) {
                        HostAppLog.d("onRequestComplete: characteristic is null");
                    } else if (!isSuccessful) {
                        HostAppLog.d("onRequestComplete: request failed");
                        if (mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                            HostAppLog.d("onRequestComplete: Connection is up, retrying request");
                            getAppearance();
                        }

                    } else if (!Request.REQUEST_TYPE.READ.equals(type)) {
                        HostAppLog.d("onRequestComplete: only supports read request, ignoring this request with type %s", type);
                    } else if (GenericAccessProfile.APPEARANCE_UUID.equals(characteristic.getUuid())) {
                        int appearance = GenericAccessProfile.readApperance(characteristic);
                        HostAppLog.d("onRequestComplete: Appearance = %d", appearance);
                        BluetoothGattCharacteristic modeChara = mRequestManager.getGattChara(
                                AHServiceProfile.ADVANCED_ACCESSORY_HOST_SERVICE_UUID, AHServiceProfile.MODE_UUID);
                        BluetoothGattCharacteristic dfuChara = mRequestManager.getGattChara(DFUProfile.DFU_SERVICE_UUID, DFUProfile.DFU_CONTROL_POINT_UUID);
                        if (appearance == ELLIS_NORMAL_APPEARANCE && null != modeChara) {
                            HostAppLog.d("onRequestComplete: In Normal Mode!");
                            mAppCore.setConnectionState(true);
                            startDISClient();
                        } else if (mServicesCleared) {
                            if (null != dfuChara) {
                                HostAppLog.d("onRequestComplete: In DFU Mode!");
                                mAppCore.setConnectionState(true);
                                notifyDFUClient();
                                showDFUNotification();
                            } else {
                                HostAppLog.d("onRequestComplete: Unknown device, disconnecting");
                                disconnect();
                            }
                        } else { //appearance not known, services not cleared yet. CLEAR SERVICES
                            clearAndDiscover();
                        }
                    }
                } finally {
                    if (mRequestWakeLock != null && mRequestWakeLock.isHeld()) {
                        mRequestWakeLock.release();
                    }
                }

            }

        });
    }

    /**
     * Clears the service cache then triggers a new discovery.
     */
    private void clearAndDiscover() {
        if(mGattWrapper.getGatt()!=null) {
            mServicesCleared = true;
            mGattWrapper.clearServiceCache();
            mGattWrapper.getGatt().discoverServices();
            startDiscoveryRetryTimer();
        }
    }

    /**
     * Should be called when servies are successfully discovered and appearance is Normal.
     */
    private void startDISClient() {
        // Tells the device-info client the link is up in normal mode; a later
        // ACTION_DEVICE_INFO_UPDATED leads to handleDeviceInfoUpdate.
        Intent handleConnectionIntent = new Intent(
                "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dis");
        handleConnectionIntent.putExtra(
                "com.velnenor.smartconnect.hostapp.extra.handle_connection_state",
                true);
        mThreadManager.sendClientCommand(handleConnectionIntent);
    }

    private void startBASClient() {
        // Same command shape as the device-info start, always true, sent from
        // handleDeviceInfoUpdate; a later ACTION_BATTERY_STATUS_UPDATED leads to
        // handleBatteryUpdate.
        Intent handleConnectionIntent = new Intent(
                "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_bas");
        handleConnectionIntent.putExtra(
                "com.velnenor.smartconnect.hostapp.extra.handle_connection_state",
                true);
        mThreadManager.sendClientCommand(handleConnectionIntent);
    }

    private void notifyDFUClient() {
        // The extra is true only if the wrapper state is CONNECTED at call time, so the same
        // action serves both DFU connect and every disconnect path.
        Intent handleConnectionIntent = new Intent(
                "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dfu");
        handleConnectionIntent.putExtra(
                "com.velnenor.smartconnect.hostapp.extra.handle_connection_state",
                mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED);
        mThreadManager.sendClientCommand(handleConnectionIntent);
    }

    private void notifyAllClients() {
        // Generic connection-state command for all clients, built from the wrapper state in the
        // same way as notifyDFUClient.
        Intent handleConnectionIntent = new Intent(
                "com.velnenor.smartconnect.hostapp.action.handle_connection_state_change");
        handleConnectionIntent.putExtra(
                "com.velnenor.smartconnect.hostapp.extra.handle_connection_state",
                mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED);
        mThreadManager.sendClientCommand(handleConnectionIntent);
    }

    /**
     * Event handler for when user retrieved device info, such as firmware info.
     *
     */
    private void handleDeviceInfoUpdate() {
        // Old hardware opens the unsupported-hardware screen and starts no battery client; other
        // hardware moves on to the battery client.
        if (Utils.isHardwareOld(this)) {
            UnsupportedHardwareActivity.showUnsupportedHardware(this);
        } else {
            startBASClient();
        }
    }

    /**
     * Event handler for when user retrieved battery level updates.
     *
     */
    private void handleBatteryUpdate() {
        // Forced update applies only when the app's firmware is newer and the fw_force_update
        // resource is true. A battery level of LOWEST_ALLOWED_DFU_BATTERY_LEVEL or more goes
        // ahead; below it the low-battery dialog opens, the service disconnects and the outcome is
        // logged. Example: level 9 takes the low-battery path; level 10 with firmware 60000 opens
        // the backup dialog. Without a forced update, clients are notified when connected,
        // otherwise the service disconnects.
        HostAppLog.d("BLEConnectionService: Current battery level %d%%", mAppCore.getBatteryLevel());
        if (Utils.isHostAppFirmwareNewer(this) && getResources().getBoolean(R.bool.fw_force_update)) {
            if (mAppCore.getBatteryLevel() >= LOWEST_ALLOWED_DFU_BATTERY_LEVEL) {
                // Device firmware below 50000 first gets a factory reset command, sent once;
                // mFactoryReset sends later updates to the backup branch, which clears the flag
                // again.
                if (Utils.getDeviceFirmwareVersionInt(this) < OLD_FIRMWARE_VERSION_INT && !mFactoryReset) {
                    mFactoryReset = true;
                    mThreadManager.sendClientCommand(new Intent("action.send_factory_reset"));
                    showStateNotification(BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    HostAppLog.d("BLEConnectionService: Old firmware version detected, starting Life log data backup");
                    mFirmwareDialogManager.setDialogState(FirmwareDialogState.LIFELOG_BACKUP);
                    Intent intent = new Intent(this, FirmwareDialogActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context; CLEAR_TOP closes activities above an existing instance of the
                    // dialog activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("action.update_firmware_progress");
                    startActivity(intent);
                    mFactoryReset = false;
                    showDFUNotification();
                }
            } else {
                HostAppLog.d("BLEConnectionService: Old firmware version detected, but battery level is too low");
                mFirmwareDialogManager.setDialogState(FirmwareDialogState.LOW_BATTERY);
                // Same launch flags as the backup dialog, with the low-battery action so the
                // dialog shows that state.
                Intent intent = new Intent(this, FirmwareDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("action.update_low_battery");
                startActivity(intent);
                disconnect();
                ProbeUtils.logOTAOutcome(this, FotaStates.OTA_BATTERY_LOW);
            }
        } else {
            if (mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                notifyAllClients();
            } else {
                disconnect();
            }
        }
    }

    /**
     * Tries to retrieve a new request and send it.
     */
    private void getNewRequest() {
        if (mGattWrapper.getGatt() == null) {
            HostAppLog.d("getNewRequest: No gatt instance available");
        } else if (mGattWrapper.getGattDevice() == null) {
            HostAppLog.d("getNewRequest: No bluetooth device available");
        } else if (mGattWrapper.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            HostAppLog.d("getNewRequest: No connection to bluetooth device");
        } else if (!mRequestManager.requestsAvailable()) {
            HostAppLog.d("getNewRequest: There is no more request queued");
        } else {
            if (mCurrentRequest == null) {
                // The fetched request becomes mCurrentRequest before sending, so a callback
                // arriving during sendRequest sees it in flight.
                mCurrentRequest = mRequestManager.fetchRequest();
                sendRequest();
            } else {
                HostAppLog.d("getNewRequest: A request is already being processed");
            }
        }

    }

    /**
     * Sends the current request.
     */
    private void sendRequest() {

        if (null == mCurrentRequest) {
            HostAppLog.d("sendRequest: current request is null");
        } else {

            BluetoothGattCharacteristic chara = mCurrentRequest.getCharacteristic();
            Request.REQUEST_TYPE type = mCurrentRequest.getType();

            boolean result = false;
            if (Request.REQUEST_TYPE.WRITE.equals(type)) {
                // Writing FIRMWARE_UPDATE to the mode characteristic sets mWaitingForDFU, so the
                // disconnect that follows arms the DFU retry and failure timers.
                if (chara.getUuid().equals(AHServiceProfile.MODE_UUID)) {
                    int mode = AHServiceProfile.readMode(chara);
                    // Writing DFU mode, the device will reconnect in DFU mode
                    if (mode == AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE) {
                        mWaitingForDFU = true;
                    }
                }
            }
            switch (type) {
                case READ:
                    result = mGattWrapper.getGatt().readCharacteristic(chara);
                    HostAppLog.d("sendRequest: Read request sent for " + chara.getUuid().toString());
                    break;
                case WRITE:
                    result = mGattWrapper.getGatt().writeCharacteristic(chara);
                    HostAppLog.d("sendRequest: Write request sent for " + chara.getUuid().toString());
                    break;
                // Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to
                // the client configuration descriptor; the descriptor write callback completes the
                // request. A characteristic without that descriptor disconnects the link.
                case REG_NOTIFY:
                    BluetoothGattDescriptor descriptor = chara.getDescriptor(BLEConstants.Descriptors.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (null != descriptor) {
                        mGattWrapper.getGatt().setCharacteristicNotification(chara, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        result = mGattWrapper.getGatt().writeDescriptor(descriptor);
                        HostAppLog.d("sendRequest: Request sent to enable notifications for " + chara.getUuid().toString());
                    } else {
                        HostAppLog.d("sendRequest: Failed to enable notifications for %s descriptor was null", chara.getUuid());
                        HostAppLog.d("sendRequest: Disconnecting!");
                        disconnect();
                    }
                    break;
                case UNREG_NOTIFY:
                    // Mirrors REG_NOTIFY with DISABLE_NOTIFICATION_VALUE, but a missing descriptor
                    // is only logged and the link stays up.
                    descriptor = chara.getDescriptor(BLEConstants.Descriptors.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (null != descriptor) {
                        mGattWrapper.getGatt().setCharacteristicNotification(chara, false);
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        result = mGattWrapper.getGatt().writeDescriptor(descriptor);
                        HostAppLog.d("Request sent to disable notifications for %s", chara.getUuid());
                    } else {
                        HostAppLog.d("Failed to disable notifications for %s descriptor was null", chara.getUuid());
                    }
                    break;
                default:
                    break;
            }

            HostAppLog.d("Request type %s for UUID %s was successful %s", type, chara.getUuid(), result);

        }

    }

    /**
     * Tries to launch Lifelog.
     */
    private void tryToLaunchLifelog() {
        // Launches the package in LIFELOG_APP_PKG_NAME when it has a launch intent. NEW_TASK is
        // required from a service, and a refused or missing activity is only logged.
        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            HostAppLog.d("tryToLaunchLifelog: Package manager is null");
        } else {
            Intent intent = packageManager.getLaunchIntentForPackage(LIFELOG_APP_PKG_NAME);
            if (intent != null) {
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (SecurityException e) {
                    HostAppLog.d("tryToLaunchLifelog: Host application is not allowed to launch Lifelog with component: %s",
                            intent.getComponent().toString(), e);
                } catch (ActivityNotFoundException e) {
                    HostAppLog.d("tryToLaunchLifelog: Host application was able to find a launch activity for the Lifelog, but it does not seem to exist: %s",
                            intent.getComponent().toString(), e);
                }
            } else {
                HostAppLog.d("tryToLaunchLifelog: No activity to launch Lifelog with was found");
            }
        }
    }

    /**
     * Shows the DFU notification.
     */
    private void showDFUNotification() {
        // Setting -1 makes the next showStateNotification redraw even if its state matches the
        // last one shown. The DFU notification is dismissible at default priority and posted with
        // notify, so foreground status is not changed here.
        mNotificationState = -1;
        Notification notification = createNotification(R.string.notification_content_updating_firmware,
                R.string.updating_firmware_ticker_text, R.drawable.updating_status_bar_icon, true);
        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Rebuilds the notification for the current mode and state: DFU mode shows the DFU
     * notification, a live link is delegated to the app core, and otherwise the cached state is
     * reset so showStateNotification draws again.
     */
    private void refreshNotification() {
        // Mode 3 is DFU mode
        if (mAppCore.getMode() == AHServiceProfile.ACCESSORY_MODE.FIRMWARE_UPDATE) {
            showDFUNotification();
        } else if (mGattWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            mAppCore.updateStatusNotification();
        } else {
            mNotificationState = -1;
            showStateNotification(mGattWrapper.getConnectionState());
        }
    }

    /**
     * Shows the notification with appropriate link based on the connection state.
     *
     * @param connectionState The current connection state
     */
    private void showStateNotification(int connectionState) {
        // Skips the call when the state equals the last one shown, so repeated callbacks do not
        // call startForeground again. CONNECTING uses the connecting texts; every other state uses
        // the disconnected texts, with the NFC tip variant when NFC is available.
        if (mNotificationState != connectionState) {
            mNotificationState = connectionState;
            HostAppLog.d("showStateNotification: showing state notification %d", mNotificationState);
            int contentResId, tickerResId;
            boolean disconnectedFlag = connectionState == BluetoothProfile.STATE_DISCONNECTED;
            switch (connectionState) {
                case BluetoothProfile.STATE_CONNECTING:
                    contentResId = R.string.notification_content_connecting;
                    tickerResId = R.string.connecting_ticker;
                    break;
                default:
                    if (mAppCore.isNFCAvailable()) {
                        contentResId = R.string.notification_content_disconnected_nfc_tips;
                    } else {
                        contentResId = R.string.notification_content_disconnected;
                    }
                    tickerResId = R.string.disconnected_ticker_text;
                    break;
            }

            Notification notification = createNotification(contentResId,
                    tickerResId, R.drawable.disconnected_status_bar_icon, disconnectedFlag);

            // Any state other than DISCONNECTED makes the service foreground with an ongoing
            // minimum-priority notification. DISCONNECTED leaves the foreground, removing that
            // notification, then posts a dismissible one under the same id.
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                startForeground(R.string.app_name, notification);
            } else {
                stopForeground(true);
                mNotificationManager.notify(R.string.app_name, notification);
            }
        }
    }

    /**
     * Get a notification that is based on the content.
     *
     * @param contentRid     the content resource id
     * @param tickerText     the ticker text for the notification
     * @param drawableRid    the small icon resource id
     * @param autoCancelFlag If the notification is dismissible and shown with default priority.
     * @return The notification that is to be used.
     */
    private Notification createNotification(int contentRid, int tickerText,
                                            int drawableRid, boolean autoCancelFlag) {
        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(contentRid));
        builder.setTicker(getString(tickerText,
                getString(R.string.app_name)));
        builder.setSmallIcon(drawableRid);
        // The PendingIntent from Utils is cancelled before another is fetched for the content
        // intent.
        Utils.getNotificationIntent(this).cancel();
        builder.setContentIntent(Utils.getNotificationIntent(this));
        builder.setShowWhen(false);
        builder.setOngoing(!autoCancelFlag);
        builder.setPriority(autoCancelFlag ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN);

        return builder.build();
    }

    @Override
    public void update(Observable observable, Object data) {
        getNewRequest();
    }

    /**
     * Stops the DFU reconnection timeout timer.
     */
    private void stopDFURetryTimeoutTimer() {
        // Releases the wake lock and removes every pending post of the retry runnable, so repeated
        // starts are all cancelled together.
        if (mDFUReconnectWakeLock != null && mDFUReconnectWakeLock.isHeld()) {
            mDFUReconnectWakeLock.release();
        }
        mGattHandler.removeCallbacks(mRetryDFUConnectionRunnable);
    }

    /**
     * Starts and adds a delayed reconnection runnable.
     */
    private void startDFURetryTimeoutTimer() {
        // Takes the wake lock so the device stays awake for the 10 s delay; the runnable releases
        // it when it fires.
        if (mDFUReconnectWakeLock != null) {
            mDFUReconnectWakeLock.acquire();
        }
        mGattHandler.postDelayed(mRetryDFUConnectionRunnable, DFU_RETRY_DELAY);
    }

    /**
     * Stops the DFU connection failed timeout timer.
     */
    private void stopDFUConnectionTimeoutTimer() {
        // Only a successful connect calls this, so a 20 s deadline armed after a DFU-mode drop
        // survives later failed attempts.
        if (mDFUConnectionWakeLock != null && mDFUConnectionWakeLock.isHeld()) {
            mDFUConnectionWakeLock.release();
        }
        mGattHandler.removeCallbacks(mDFUConnectionFailedRunnable);
    }

    /**
     * Starts a timer to wait for a timeout, when the timeout has passed, a dialog is shown indicating that
     * reset failed.
     */
    private void startDFUConnectionTimeoutTimer() {
        // Takes the wake lock for the 20 s deadline; the failed-update runnable releases it when
        // it fires.
        if (mDFUConnectionWakeLock != null) {
            mDFUConnectionWakeLock.acquire();
        }
        mGattHandler.postDelayed(mDFUConnectionFailedRunnable, DFU_CONNECTION_FAILED_DELAY);
    }

    /**
     * Stops the discovery retry timer.
     */
    private void stopDiscoveryRetryTimer() {
        // Called on every accepted state change and successful discovery; removeCallbacks drops
        // all queued copies of the retry runnable.
        if (mDiscoveryRetryWakeLock != null && mDiscoveryRetryWakeLock.isHeld()) {
            mDiscoveryRetryWakeLock.release();
        }
        mGattHandler.removeCallbacks(mRetryDiscoveryRunnable);
    }

    /**
     * Starts a timer which will trigger a new service discovery call.
     */
    private void startDiscoveryRetryTimer() {
        // Can be posted more than once, by startServiceDiscovery, clearAndDiscover and failed
        // discovery; the stop method removes every copy.
        if (mDiscoveryRetryWakeLock != null) {
            mDiscoveryRetryWakeLock.acquire();
        }
        mGattHandler.postDelayed(mRetryDiscoveryRunnable, DISCOVERY_RETRY_DELAY);
    }

    /**
     * Check if already running on the gatt thread.
     *
     * @return True if running on gatt thread, false otherwise
     */
    private boolean isOnGattThread() {
        // True when the caller is the looper thread of mGattHandler; createConnection uses this to
        // decide whether to post itself.
        return Thread.currentThread().equals(mGattHandler.getLooper().getThread());
    }

    /**
     * Checks if the current disconnect is caused by a lollipop bug.
     *
     * @param status            the callback status in the disconnect
     * @param macAddressToCheck the mac address used while trying to reconnect
     * @return true if the disconnect is caused by the bug
     */
    private boolean isDisconnectCausedByLollipopRandomAddressBug(int status, String macAddressToCheck) {
        boolean causedByRandomAddressBug = false;
        if (6 == status &&
                Build.VERSION_CODES.LOLLIPOP == Build.VERSION.SDK_INT) {

            Byte[] macAddress = splitMacAddressInBytes(macAddressToCheck);

            // splitMacAddressInBytes always returns six elements, so this holds whenever parsing
            // succeeds.
            if (macAddress.length == 6) {
                // Octets above 0x7F become negative bytes, but sign extension keeps bit 6 intact,
                // so the mask test still works; 0xC4 becomes -60 and still passes.
                byte first_byte = macAddress[0].byteValue();
                boolean isRandomResolvableAddress = (first_byte & RANDOM_RESOLVABLE_MAC_ADDRESS_BIT_MASK) ==
                        RANDOM_RESOLVABLE_MAC_ADDRESS_BIT_MASK; // this corresponds to byte 01000000 = 0x40
                // bit 6 of the most significant byte set marks a random resolvable address
                if (isRandomResolvableAddress) {
                    causedByRandomAddressBug = true;
                }
            }
        }

        return causedByRandomAddressBug;
    }

    /**
     * Checks if the disconnect is a GATT error (133) on a Samsung phone.
     *
     * @param status the callback status in the disconnect
     * @return true if disconnect is caused by Samsung phone
     */
    private boolean isDisconnectCausedByMalfunctioningSamsungPhone(int status) {
        // Requires both the GATT_ERROR status and a case-insensitive match of Build.MANUFACTURER
        // against the constant.
        return GATT_ERROR == status &&
                Build.MANUFACTURER.equalsIgnoreCase(SAMSUNG_MANUFACTURER_STRING);
    }

    /**
     * Converts a string mac address to an array of bytes.
     * @param macAddress the macaddres to split
     * @return the array of bytes
     */
    private Byte[] splitMacAddressInBytes(String macAddress) {
        String[] hexStrings = macAddress.split(":");
        Byte[] bytes = new Byte[6];
        for (int i=0; i<6; i++)
        {
            Integer hex = Integer.parseInt(hexStrings[i], 16);
            bytes[i] = hex.byteValue();
        }
        return bytes;
    }

}
