/*
 * Singleton host-side manager that links a tapping accessory to its extensions. It picks the
 * active extension from preferences and routes each tap either to Android media keys (for the
 * built-in media player entry) or to the extension as a tap intent. It also unpacks packed
 * accelerometer words into three scaled axis values for the sensor manager, and sends mode changes
 * and accelerometer settings to the accessory as ThreadManager client commands. A 15-second
 * timeout runnable is rearmed on starts and taps and held off while a sensor is active; when it
 * runs in MEDIA mode it switches the accessory back to its saved mode.
 */
package com.velnenor.smartconnect.hostapp.ellis.extension;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.velnenor.bluetoothleutils.profiles.AHServiceProfile;
import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.ellis.utils.WakefulTaskManager;
import com.velnenor.smartconnect.hostapp.library.control.ControlCallback;
import com.velnenor.smartconnect.hostapp.library.control.ControlManager;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.library.sensor.SensorCallback;
import com.velnenor.smartconnect.hostapp.library.sensor.SensorManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for handling extensions, sensors and controls.
 */
public class EllisExtensionManager extends ExtensionManager implements
        SensorCallback, ControlCallback {

    /**
     * Milliseconds the partial wake lock is held after each intent sent through sendToExtension.
     */
    private static final long POKE_TIMEOUT = 2000;

    /**
     * Milliseconds before mExtensionTimeoutRunnable runs; resetStopTimer restarts this delay each
     * time it schedules the runnable.
     */
    private static final long EXTENSION_TIMEOUT = 15000;

    /**
     * Divisor applied in convertAxleValue after scaling a raw axis value by 15.625.
     */
    public static final float GRAVITY_FACTOR = 101.97162F;

    /**
     * Set on the first getInstance call and cleared by tearDown through destroyInstance.
     */
    private static EllisExtensionManager sInstance;

    private final Context mContext;

    private final SensorManager mSensorManager;

    private final ControlManager mControlManager;

    private final AudioManager mAudioManager;

    private final EllisAppCore mAppCore;

    /**
     * Schedules and cancels mExtensionTimeoutRunnable for resetStopTimer, cancelExtensionTimeout
     * and tearDown.
     */
    private WakefulTaskManager mWakefulTaskManager;

    /**
     * Created here but acquired only with a timeout in sendToExtension.
     */
    private PowerManager.WakeLock mExtensionWakeLock;

    private ThreadManager mThreadManager;

    private GoogleAnalyticsManager mGoogleAnalyticsManager;

    /**
     * Cached result of getSupportedExtensions; null until first built, and read by getExtension
     * through the cache.
     */
    private List<Extension> mExtensions;

    /**
     * Sensor type of the sensor currently started, or -1 for none; forwarded as the sensor id with
     * each data sample and checked by resetStopTimer to keep the timeout off.
     */
    private int mActiveSensorId = -1;

    /**
     * Constructor.
     * 
     * @param context The context to use.
     */
    private EllisExtensionManager(Context context) {
        mContext = context;
        mSensorManager = SensorManager.getInstance();
        mControlManager = ControlManager.getInstance();
        // The cast requires the application object to be an EllisAppCore, otherwise a
        // ClassCastException is thrown.
        mAppCore = (EllisAppCore)context.getApplicationContext();
        mWakefulTaskManager = new WakefulTaskManager(context);
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock tagged with the class name; it keeps the CPU running while held.
        mExtensionWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                EllisExtensionManager.class.getSimpleName());
        mThreadManager = ThreadManager.getInstance(context);
        mGoogleAnalyticsManager = GoogleAnalyticsManager.getInstance(mContext);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Gets the singleton instance.
     * 
     * @param context The context to use.
     * @return The one and only manager.
     */
    public static synchronized EllisExtensionManager getInstance(Context context) {
        // The context is used only on the first call; later calls ignore their argument and return
        // the existing manager.
        if (sInstance == null) {
            sInstance = new EllisExtensionManager(context);
        }
        return sInstance;
    }

    /**
     * Destroys the instance.
     */
    private static void destroyInstance() {
        sInstance = null;
    }

    /**
     * Disables the manager.
     */
    public void tearDown() {
        // After this, getInstance builds a new manager, and the pending timeout of this one is
        // cancelled so it cannot switch modes later.
        destroyInstance();
        mWakefulTaskManager.cancelRunnable(mExtensionTimeoutRunnable);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the manager in active mode. Starts the active/default extension in preferences.
     */
    public synchronized void startExtension() {
        // getExtension returns null for a null id, the "none" package, or any package not in the
        // cached supported list.
        Extension extension = getExtension(Utils.getActiveExtensionPackageName(mContext));
        if (extension == null) {
            HostAppLog.d("None is the active extension, switching back Ellis mode");
            // With no extension to run, the accessory is asked to go back to its saved mode.
            changeMode(mAppCore.getSavedMode());
        } else {
            HostAppLog.d("Starting extension %s", extension.mPackageName);
            String actExtPkg;
            // The media player entry is built in, so it needs no install check and no start or
            // resume intents; it only becomes active and arms the timeout.
            if (TextUtils.equals(extension.mPackageName, mContext
                    .getString(R.string.extension_media_player_package_name))) {
                setActiveExtension(extension);
                resetStopTimer();
                actExtPkg = mContext.getString(R.string.extension_media_player_package_name);
            } else if (Utils.isPackageInstalled(mContext, extension.mPackageName)) {
                setActiveExtension(extension);
                mControlManager.sendStartIntent();
                mControlManager.sendResumeIntent();
                resetStopTimer();
                actExtPkg = extension.mPackageName;
            } else {
                // Rewriting the preference to the "none" package makes the next startExtension
                // take the null path.
                HostAppLog.d("Trying to start uninstalled extension, 'None' set as selected");
                Utils.setActiveExtensionPackageName(mContext,
                        mContext.getString(R.string.extension_none_package_name));
                setActiveExtension(null);
                actExtPkg = mContext.getString(R.string.extension_none_package_name);
            }
            // Records the package that actually ended up active, or the "none" package.
            mGoogleAnalyticsManager.pushExtensionActivatedEvent(actExtPkg);
        }
    }

    /**
     * Stops the current active extension, if any.
     */
    public synchronized void stopExtension() {
        Extension actExt = getActiveExtension();
        if (actExt != null) {
            // The media player entry has no sensors or control session to close, so only the
            // active extension is cleared for it.
            if (actExt.mPackageName != null
                    && !TextUtils.equals(actExt.mPackageName,
                            mContext.getString(R.string.extension_media_player_package_name))) {
                mSensorManager.closeAll();
                mControlManager.sendPauseIntent();
                mControlManager.sendStopIntent();
            }
            setActiveExtension(null);
        }
    }

    /**
     * Handles tap event types.
     * 
     * @param tapType The type of tap event.
     */
    public synchronized void handleTapEvent(int tapType) {
        Extension extension = getActiveExtension();
        if (extension == null) {
            HostAppLog.d("Ignoring tap event type: %d since no active extension selected", tapType);
        } else {
            // Media player taps become media key presses; taps for any other extension with a
            // package name become tap intents.
            if (TextUtils.equals(mContext
                    .getString(R.string.extension_media_player_package_name),
                    extension.mPackageName)) {
                handleMediaPlayerTapEvent(tapType);
            } else if (extension.mPackageName != null) {
                sendTapToExtension(tapType);
            }
            // Each tap with an active extension rearms the timeout, unless a sensor is running.
            resetStopTimer();
        }
    }

    /**
     * Gets a list of installed extension supported by both the app and this manager.
     * 
     * @return Extension list.
     */
    public synchronized List<Extension> getSupportedExtensions(boolean useCache) {
        // With useCache false the list is always rebuilt; with true the same cached list object is
        // returned once built.
        if (!useCache || mExtensions == null) {
            Cursor c = SmartConnectUtils.getRegisteredExtensions(mContext,
                    mContext.getPackageName());
            List<Extension> extensions = new ArrayList<Extension>();
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String packageName = c.getString(c
                                .getColumnIndexOrThrow("packageName"));
                        String key = c.getString(c
                                .getColumnIndexOrThrow("extension_key"));
                        String activityName = c.getString(c
                                .getColumnIndexOrThrow("configurationActivity"));
                        // Registered extensions whose package is no longer installed are dropped.
                        if (Utils.isPackageInstalled(mContext, packageName)) {
                            extensions.add(new Extension(packageName, key, null, 0,
                                    activityName));
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a column lookup throws.
                    c.close();
                }
            }
            // Adds the default media control extension
            String mediaPlayerPkgName = mContext.getString(R.string.extension_media_player_package_name);
            // The media player entry is always appended last, with its package name also used as
            // key and no configuration activity.
            extensions.add(new Extension(mediaPlayerPkgName, mediaPlayerPkgName,
                    mContext.getString(R.string.media_controls_default_player),
                    R.drawable.media_control_icon, null));
            mExtensions = extensions;
        }
        return mExtensions;
    }

    private void handleMediaPlayerTapEvent(int tapType) {

        KeyEvent mediaKeyEvent = null;
        // Single tap maps to play/pause, double to next and triple to previous; unknown types
        // dispatch nothing.
        switch (tapType) {
            case AHServiceProfile.TAP_EVENT_TYPE.SINGLE:
                mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                HostAppLog.d("EllisExtensionManager.handleMediaPlayerTapEvent: Sending play pause event");
                break;
            case AHServiceProfile.TAP_EVENT_TYPE.DOUBLE:
                mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                HostAppLog.d("EllisExtensionManager.handleMediaPlayerTapEvent: Sending next event");
                break;
            case AHServiceProfile.TAP_EVENT_TYPE.TRIPLE:
                mediaKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                HostAppLog.d("EllisExtensionManager.handleMediaPlayerTapEvent: Sending prev event");
                break;
            default:
                HostAppLog.d("EllisExtensionManager.handleMediaPlayerTapEvent: Ignoring unknown tap type %d", tapType);
        }

        if (mediaKeyEvent != null) {
            // A down event followed by the matching up event is sent so receivers see one complete
            // key press.
            mAudioManager.dispatchMediaKeyEvent(mediaKeyEvent);
            mAudioManager.dispatchMediaKeyEvent(KeyEvent.changeAction(mediaKeyEvent,
                    KeyEvent.ACTION_UP));
        }
    }

    private void sendTapToExtension(int tapType) {
        int extraTap;
        // Single, double and triple taps map to 0, 1 and 2; any other type returns without sending
        // an intent.
        switch (tapType) {
            case AHServiceProfile.TAP_EVENT_TYPE.SINGLE:
                extraTap = 0;
                break;
            case AHServiceProfile.TAP_EVENT_TYPE.DOUBLE:
                extraTap = 1;
                break;
            case AHServiceProfile.TAP_EVENT_TYPE.TRIPLE:
                extraTap = 2;
                break;
            default:
                HostAppLog.d("Unsupported tap type in sendTapToExtension");
                return;
        }

        mControlManager.sendTapIntent(extraTap);
    }

    @Override
    public Extension getExtension(String pluginId) {
        // The "none" package is treated the same as a null id.
        if (pluginId != null
                && !TextUtils.equals(pluginId, mContext.getString(R.string.extension_none_package_name))) {
            // Uses the cached list, so a newly installed extension is found only after
            // getSupportedExtensions(false) rebuilds it.
            for (Extension extension : getSupportedExtensions(true)) {
                if (TextUtils.equals(extension.mPackageName, pluginId)) {
                    return extension;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isControlling(Extension extension) {
        Extension activeExt = getActiveExtension();
        // Relies on Extension.equals to compare against the active extension.
        return activeExt != null && activeExt.equals(extension);
    }

    @Override
    public void sendControlErrorIntent(Extension extension, int errorCode) {
        mControlManager.sendErrorIntent(extension, errorCode);
    }

    @Override
    public void sendSensorErrorIntent(Extension extension, int sensorType) {
        mSensorManager.sendErrorIntent(extension, sensorType);
    }

    /**
     * Unpacks the coded accelerometer data and sends it to the active extension.
     * 
     * @param timeStamp 64 bit sensor timeStamp
     * @param sensorData byte array of coded sensorData
     */
    public void sendSensorDataToExtension(long timeStamp, byte[] sensorData) {
        // Samples arriving with no active extension are dropped.
        if (getActiveExtension() != null) {
            // Process and send the accelerometer data
            ByteBuffer coder;
            try {
                // The array must hold at least 4 bytes; ByteBuffer.getInt throws
                // BufferUnderflowException if fewer are present.
                coder = ByteBuffer.wrap(sensorData);
                coder.order(ByteOrder.LITTLE_ENDIAN);
                // The word packs three 10-bit fields in bits 20-29, 10-19 and 0-9; bits 30-31 are
                // not used. Example: 0x00100401 gives 1, 1 and 1, each converting to about -0.153.
                int signedData = coder.getInt();

                // 0x3ff00000 is a mask for the bits for measurement 1
                int accData1 = (signedData & 0x3ff00000) >> 20;
                // Checking if the resulting number has the sign bit set, if it does
                // we need to flip all the bits and add 1 to get the negative value
                float accValue1 = convertAxleValue(accData1);
                // 0xffc00 is a mask for the bits for measurement 2
                int accData2 = (signedData & 0xffc00) >> 10;
                float accValue2 = convertAxleValue(accData2);
                // 0x000003ff is a mask for the bits for measurement 3
                int accData3 = (signedData & 0x000003ff);
                float accValue3 = convertAxleValue(accData3);
                HostAppLog.d("(x,y,z) (%f,%f,%f)", accValue1, accValue2, accValue3);

                float[] data = {
                        accValue1, accValue2, accValue3
                };
                // mActiveSensorId is passed as the sensor id, so it is -1 if no sensor was
                // started.
                mSensorManager.sendSensorDataToExtension(mActiveSensorId,
                        0, timeStamp, data);
            } catch (IOException e) {
                HostAppLog.d("IOException while sending sensor data", e);
            }
        }
    }

    /**
     * Treats the value as a 10-bit two's complement number, range -512 to 511, before scaling.
     * Example: 0x3FF has the sign bit set, XOR gives 0, plus one gives 1, negated -1, and the
     * result is 15.625 / 101.97162, about 0.153; 0x200 becomes -512 and yields about 78.45.
     */
    private float convertAxleValue(int accData) {
        // Check that the sign bit is set
        if ((accData & 0x200) != 0) {
            accData ^= 0x3ff; // Get the complement
            accData += 1; // Get the 2:s complement
            accData = -accData; // Get the negative value
        }
        // Scale the raw value; the axis direction is inverted
        return -accData * 15.625F / GRAVITY_FACTOR;
    }

    @Override
    public void onStartRequest(Extension extension) {
        HostAppLog.d("No support for start request, sending error back");
        // Start requests from extensions are always refused with error code 2; extensions become
        // active only through startExtension.
        sendControlErrorIntent(extension, 2);
    }

    @Override
    public void onStopRequest(Extension extension) {
        // A stop request is honoured only while connected and in MEDIA mode; it asks the accessory
        // for the saved mode and does not itself clear the active extension.
        if (!mAppCore.isConnected()) {
            sendControlErrorIntent(extension, ControlManager.ERROR_CODE_NOT_CONNECTED);
        } else if (mAppCore.getMode() != AHServiceProfile.ACCESSORY_MODE.MEDIA) {
            sendControlErrorIntent(extension, ControlManager.ERROR_CODE_HOST_BUSY);
        } else {
            changeMode(mAppCore.getSavedMode());
        }
    }

    @Override
    public boolean onStartSensorRequested(Extension extension, int sensorType, int rate,
            int interruptMode) {

        // Requires a connection, MEDIA mode and an active extension, which need not be the
        // requesting one.
        Extension activeExtension = getActiveExtension();
        boolean stopTimerStarted = true;
        if (!mAppCore.isConnected() || mAppCore.getMode() != AHServiceProfile.ACCESSORY_MODE.MEDIA
                || activeExtension == null) {
            sendSensorErrorIntent(extension, sensorType);
            stopTimerStarted = false;
        } else {
            // An unsupported rate yields -1 and is answered with a sensor error.
            int interval = getInterval(rate, interruptMode);
            if (interval == -1) {
                sendSensorErrorIntent(extension, sensorType);
                stopTimerStarted = false;
            } else {
                /*
                 * Set active sensor, resets normal extension timeout and
                 * initiates extension activity
                 */
                mActiveSensorId = sensorType;
                // Because mActiveSensorId is now set, this cancels the timeout without scheduling
                // a new one, so the timeout stays off while the sensor runs.
                resetStopTimer();
                Intent intervalIntent = new Intent("action.set_acc_interval");
                intervalIntent.putExtra("acc_interval", interval);
                mThreadManager.sendClientCommand(intervalIntent);

                Intent enableNotifyIntent = new Intent("action.enable_acc");
                mThreadManager.sendClientCommand(enableNotifyIntent);
            }
        }
        // True only when the interval and enable commands were sent.
        return stopTimerStarted;
    }

    /**
     * Rates 1 to 4 map to 50, 100, 500 and 1000 and any other rate to -1, except that
     * interruptMode 1 always gives 50. Example: rate 3 with mode 0 gives 500.
     */
    private int getInterval(int rate, int interruptMode) {
        int interval = -1;
        if (interruptMode == 1) {
            // Push mode always uses the shortest interval
            interval = 50;
        } else {
            switch (rate) {
                case 1:
                    interval = 50;
                    break;
                case 2:
                    interval = 100;
                    break;
                case 3:
                    interval = 500;
                    break;
                case 4:
                    interval = 1000;
                    break;
            }
        }
        return interval;
    }

    @Override
    public void onStopSensorRequested(Extension extension, int sensorType) {
        // Disables the accelerometer whatever extension or sensor type asks; the timeout is not
        // rearmed here, only on the next resetStopTimer call.
        Intent disableNotifyIntent = new Intent("action.disable_acc");
        mThreadManager.sendClientCommand(disableNotifyIntent);
        mActiveSensorId = -1;
    }

    private void changeMode(int targetMode) {
        // Only sends the command; the mode held by mAppCore is not changed by this class.
        Intent intent = new Intent("action.send_mode_change");
        intent.putExtra("mode", targetMode);
        mThreadManager.sendClientCommand(intent);
    }

    /**
     * Reset Service Timeout Timer. Posts a delayed runnable that switches the accessory back to
     * the saved mode unless the timer is reset again before it runs.
     */
    private void resetStopTimer() {
        HostAppLog.d("Cancelling stop timer");
        // Cancelling first keeps at most one runnable pending.
        mWakefulTaskManager.cancelRunnable(mExtensionTimeoutRunnable);
        // Only schedule the runnable if no sensor is active
        if (mActiveSensorId == -1) {
            mWakefulTaskManager.addScheduleRunnable(mExtensionTimeoutRunnable, EXTENSION_TIMEOUT);
            HostAppLog.d("Stop timer scheduled");
        } else {
            HostAppLog.d("No timer scheduled");
        }
    }

    /**
     * Cancels the timeout.
     */
    public void cancelExtensionTimeout() {
        // Leaves mActiveSensorId unchanged, so later taps or starts can arm the timeout again.
        mWakefulTaskManager.cancelRunnable(mExtensionTimeoutRunnable);
    }

    private final Runnable mExtensionTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // If the accessory has already left MEDIA mode, the timeout does nothing.
            if (mAppCore.getMode() == AHServiceProfile.ACCESSORY_MODE.MEDIA) {
                HostAppLog.d("Extension timeout running: Forcing mode switch");
                changeMode(mAppCore.getSavedMode());
            }
        }
    };

    @Override
    public void sendToExtension(Extension extension, Intent intent) {
        super.sendToExtension(extension, intent);
        // The timed acquire releases itself after POKE_TIMEOUT, keeping the CPU running briefly
        // while the extension handles the intent.
        mExtensionWakeLock.acquire(POKE_TIMEOUT);
    }

}
