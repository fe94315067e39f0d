package com.velnenor.smartconnect.hostapp.library.sensor;

import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.SparseArray;

import com.velnenor.smartconnect.hostapp.library.config.SensorConfig;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Should be used by materials to keep track of sensor sockets and to communicate to the HostAPIs
 */
public class SensorManager {

    /**
     * Created eagerly at class load, so getInstance never returns null, but the instance stays
     * unusable until init is called.
     */
    private static SensorManager sInstance = new SensorManager();

    private boolean mInitialized = false;

    private SensorCallback mCallback = null;

    private Context mContext = null;

    private ExtensionManager mExtensionManager = null;

    private StartSensorIntentReceiver mStartIntentReceiver = null;

    private StopSensorIntentReceiver mStopIntentReceiver = null;

    private SparseArray<SensorLocalSocket> mSensorSockets = null;

    private SensorManager() {
    }

    /**
     * Returns the SensorManager singleton.
     *
     * @return The SensorManager instance.
     */
    public static SensorManager getInstance() {
        return sInstance;
    }

    /**
     * Method used to initiate the SensorManager. The SensorManager needs to be initiated before
     * methods in this class can be used as it needs information about the extensionmanager and the
     * sensors. This method needs to be called before calling registerIntentReceivers or
     * unregisterSensorIntentReceivers
     *
     * @param extensionManager The ExtensionManager.
     * @param callback The callback interface which is implemented in the material.
     * @param sensorConfig The sensor configs for the given material.
     */
    public void init(final ExtensionManager extensionManager, final SensorCallback callback,
            final SensorConfig[] sensorConfig) {
        if (extensionManager == null) {
            throw new IllegalArgumentException("extensionManager is not allowed to be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("sensor callback is not allowed to be null");
        }
        mExtensionManager = extensionManager;
        mCallback = callback;
        // A null sensorConfig array throws NullPointerException here, and because mInitialized is
        // set only afterwards, the manager stays uninitialized.
        initSensorSockets(sensorConfig);
        mInitialized = true;
    }

    /**
     * Checks if sensormanager is initialized
     *
     * @return true if initialized; else false.
     */
    private boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Registers the receivers for the start and stop sensor intents.
     *
     * @param context The application context.
     */
    public void registerIntentReceivers(final Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("init method has not been called");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is not allowed to be null");
        }
        // The context is kept so unregisterSensorIntentReceivers can use the same context the
        // receivers were registered on.
        this.mContext = context;
        mStartIntentReceiver = new StartSensorIntentReceiver(mExtensionManager, this);
        mStartIntentReceiver.register(this.mContext);
        mStopIntentReceiver = new StopSensorIntentReceiver(mExtensionManager, this);
        mStopIntentReceiver.register(this.mContext);
    }

    /**
     * This is done when finished, must be done if registered.
     */
    public void unregisterSensorIntentReceivers() {
        if (!isInitialized()) {
            throw new IllegalStateException("init method has not been called");
        }
        // Calling this before registerIntentReceivers fails because mContext and both receivers
        // are still null.
        mContext.unregisterReceiver(mStartIntentReceiver);
        mContext.unregisterReceiver(mStopIntentReceiver);
    }

    /**
     * Checks if sensorId is valid
     *
     * @param sensorId The sensorId.
     * @return true if valid; else false.
     */
    private boolean isSensorIdValid(final int sensorId) {
        if (!isInitialized()) {
            throw new IllegalStateException("init method has not been called");
        }
        // A sensor ID is valid only if it matched a SensorConfig ID during init; duplicate IDs
        // keep the last config.
        return mSensorSockets.get(sensorId) != null;
    }

    /**
     * Connects the local socket for specified sensor.
     *
     * @param localServerSocketName The name of the local server socket.
     * @param sensorId The sensorId.
     */
    private void connect(final String localServerSocketName, final int sensorId)
            throws IOException {
        if (!isSensorIdValid(sensorId)) {
            HostAppLog.d("Invalid sensorId: %d.", sensorId);
            return;
        }
        mSensorSockets.get(sensorId).connect(localServerSocketName);
    }

    /**
     * Sends the sensor data to the sensor manager of a registered extension.
     *
     * @param sensorId The sensorId.
     * @param accuracy The accuracy.
     * @param timestamp The timestamp.
     * @param data The sensor data.
     */
    public void sendSensorDataToExtension(final int sensorId, final int accuracy,
            final long timestamp, final float[] data)
            throws IOException {
        if (!isSensorIdValid(sensorId)) {
            HostAppLog.d("Invalid sensorId: %d.", sensorId);
            return;
        }
        mSensorSockets.get(sensorId).sendSensorData(accuracy, timestamp, data);
    }

    /**
     * Close the local socket for specified sensor.
     *
     * @param sensorId The sensorId.
     */
    public void close(final int sensorId) throws IOException {
        if (!isSensorIdValid(sensorId)) {
            HostAppLog.d("Invalid sensorId: %d.", sensorId);
            return;
        }
        mSensorSockets.get(sensorId).close();
    }

    /**
     * Close all local socket.
     */
    public void closeAll() {
        // This loop does not check initialization; before init, mSensorSockets is null and this
        // throws NullPointerException.
        for (int i = 0; i < mSensorSockets.size(); ++i) {
            int key = mSensorSockets.keyAt(i);
            SensorLocalSocket sensorLocalSocket = mSensorSockets.get(key);
            try {
                sensorLocalSocket.close();
            } catch (IOException e) {
                HostAppLog.d(e, "Failed to close sensor with sensorId: "
                        + sensorLocalSocket.getSensorId());
                // Try to close as many sockets as possible
            }
        }
    }

    /**
     * Sends an com.sonyericsson.extras.aef.sensor.ERROR_MESSSAGE intent to the
     * extension.
     *
     * @param extension Registered extension.
     * @param sensorId Sensor ID.
     */
    public void sendErrorIntent(Extension extension, final int sensorId) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.sensor.ERROR_MESSSAGE");
        intent.putExtra("error_code", 0);
        intent.putExtra("sensor_id", sensorId);
        mExtensionManager.sendToExtension(extension, intent);
    }

    /**
     * Is called by the onReceive-method of the StartSensorIntentReceiver.
     * @param extension The extension that send the intent
     * @param localServerSocketName The accessory's local server socket name
     * @param rate The requested rate
     * @param interruptMode If values should be buffered on SW or not.
     * @param sensorId The sensorId
     */
    protected void onStartSensorRequested(Extension extension, String localServerSocketName, int sensorId, int rate, int interruptMode) {
        // Only the extension currently in control may start a sensor; any other extension gets the
        // error intent instead.
        if (!mExtensionManager.isControlling(extension)) {
            HostAppLog.d("Wrong state for starting sensor " + sensorId
                    + ", control level for extension needed, ignoring request.");
            sendErrorIntent(extension, sensorId);
            return;
        }
        if (!isSensorIdValid(sensorId)) {
            HostAppLog.d("Invalid sensorId requested: %d.", sensorId);
            sendErrorIntent(extension, sensorId);
            return;
        }
        try {
            // The socket is connected before the callback, so data sent right after a successful
            // start already has a destination.
            connect(localServerSocketName, sensorId);
            boolean started = mCallback.onStartSensorRequested(extension, sensorId, rate, interruptMode);
            if (!started) {
                HostAppLog.d("Accessory failed to set up sensor, closing socket");
                // If the callback refuses, the socket opened above is closed so no half-set-up
                // connection is left behind.
                close(sensorId);
                sendErrorIntent(extension, sensorId);
            }
        } catch (IOException e) {
            HostAppLog.d(e, "Failed to connect to sensor localServerSocket: %s.",
                    localServerSocketName);
            sendErrorIntent(extension, sensorId);
        }
    }

    /**
     * Is called by the onReceive-method of the StopSensorIntentReceiver.
     * @param extension The extension that send the intent.
     * @param sensorId The requested sensorsId.
     */
    protected void onStopSensorRequested(Extension extension, int sensorId) {
        try {
            // The callback is told first, so it stops producing data before the socket it writes
            // to is closed.
            mCallback.onStopSensorRequested(extension, sensorId);
            close(sensorId);
        } catch (IOException e) {
            HostAppLog.d(e, "Failed to stop sensor: " + sensorId);
        }
    }

    private void initSensorSockets(final SensorConfig[] config) {
        int len = config.length;
        mSensorSockets = new SparseArray<SensorLocalSocket>(len);
        for (SensorConfig aConfig : config) {
            // SparseArray keys are the sensor IDs; a later config with the same ID replaces the
            // earlier socket.
            mSensorSockets.put(aConfig.getId(), new SensorLocalSocket(aConfig));
        }
    }

    /**
     * Local socket connection used to stream the data of one sensor to an extension.
     */
    private static class SensorLocalSocket {

        private final SensorConfig mSensorConfig;

        private LocalSocket mLocalSocket = null;

        private DataOutputStream mOutStream = null;

        public SensorLocalSocket(final SensorConfig sensorConfig) {
            mSensorConfig = sensorConfig;
        }

        public int getSensorId() {
            return mSensorConfig.getId();
        }

        public void connect(final String localServerSocketAddress) throws IOException {
            // A second connect closes the previous socket and its stream first.
            close();
            mLocalSocket = new LocalSocket();
            try {
                mLocalSocket.connect(new LocalSocketAddress(localServerSocketAddress));
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        public void sendSensorData(final int accuracy, final long timestamp, final float[] data)
                throws IOException {
            // The output stream is created on first send and reused; it is cleared on close, so a
            // reconnect gets a fresh stream.
            if (mOutStream == null) {
                if (mLocalSocket == null) {
                    throw new IOException("Trying to send data to a closed sensor connection");
                }
                mOutStream = new DataOutputStream(mLocalSocket.getOutputStream());
            }
            int len = data.length;
            // The length prefix counts the bytes that follow it: accuracy 4, timestamp 8, count 4,
            // plus 4 per float, with another 4 included; for 3 floats the value is 32.
            mOutStream.writeInt(4 * len + 20);
            mOutStream.writeInt(accuracy);
            mOutStream.writeLong(timestamp);
            mOutStream.writeInt(len);
            for (float aData : data) {
                mOutStream.writeFloat(aData);
            }
        }

        public void close() throws IOException {
            // A failing stream close is only logged, so the socket below is still closed.
            if (mOutStream != null) {
                try {
                    mOutStream.close();
                    HostAppLog.d("Closed socket for streaming "
                            + mSensorConfig.getName() + " sensor data.");
                } catch (Exception e) {
                    HostAppLog.d(e, "Failed closing " + mSensorConfig.getName() + " out stream.");
                }
                mOutStream = null;
            }
            if (mLocalSocket != null) {
                mLocalSocket.close();
                mLocalSocket = null;
            }
        }
    }
}
