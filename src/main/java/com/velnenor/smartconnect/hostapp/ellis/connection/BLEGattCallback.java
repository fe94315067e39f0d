package com.velnenor.smartconnect.hostapp.ellis.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.smartconnect.hostapp.ellis.request.NotificationRunnable;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Handles interaction with the Bluetooth Low Energy {@link BluetoothGatt}
 */
public abstract class BLEGattCallback extends BluetoothGattCallback {

    /**
     * Tag passed to PowerManager.newWakeLock so this lock can be told apart from others held by
     * the process.
     */
    public static final String BLE_GATT_CALLBACK_WAKE_LOCK = "BLEGattCallback_wake_lock";

    /**
     * Every GATT callback posts its work here, so the BLE* hooks run on this handler's thread
     * rather than on the Bluetooth binder thread. Stays null until initCallback runs.
     */
    private Handler mHandler;

    /**
     * One non reference counted lock shared by all callbacks. Overlapping callbacks therefore do
     * not nest, and the first release ends the hold for all of them.
     */
    private WakeLock mWakeLock;

    /**
     * Initializes the callback.
     * This must be called otherwise crashes will occur
     *
     * @param context The host context
     * @param handler The handler used to post the callbacks
     */
    public void initCallback(Context context, Handler handler) {
        // The handler must be set before any GATT callback arrives, because every overridden
        // callback calls mHandler.post without a null check.
        mHandler = handler;

        // Create a wake lock to use on the callbacks
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BLE_GATT_CALLBACK_WAKE_LOCK);
        // Non reference counted, so acquire is called once per callback but a single release drops
        // the lock. Reference counting would force releases to match acquires exactly.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * The BLE* methods are empty hooks for subclasses. They run on the handler thread while the
     * wake lock is held.
     */
    public void onBLEConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    public void onBLEServiceDiscovered(BluetoothGatt gatt, int status) {
    }

    public void onBLECharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
            int status) {
    }

    public void onBLECharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBLEDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onBLEDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onBLEReadRemoteRSSI(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * Does nothing until initCallback has created the lock.
     */
    private void getWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * Checks isHeld first, because an earlier callback may already have released the shared lock
     * and releasing an unheld lock throws.
     */
    private void releaseWakelock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * The implementation of this callback will be executed when the connection state of the GATT
     * server has changed.
     * <p>
     * The actual connection state can be checked by calling
     * {@link BluetoothManager#getConnectionState(android.bluetooth.BluetoothDevice, int)} and
     * providing {@link android.bluetooth.BluetoothProfile#GATT}
     *
     * @param gatt See {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)}
     * @param newState See
     *            {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)}
     */
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status,
            final int newState) {
        // The lock is taken before posting so the device cannot sleep between the binder callback
        // and the moment the handler runs the hook.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLEConnectionStateChange(gatt, status, newState);
                // Releases only after the hook returns. If the hook throws, the release is skipped
                // and the lock stays held until a later callback releases it.
                releaseWakelock();
            }

        });
    }

    /**
     * The implementation of this callback will be executed upon completion of GATT services
     * discovery. Once service discovery is completed successfully, services can be from
     * {@link BluetoothGatt} using several methods.
     * 
     * @param gatt See {@link BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)}
     * @param status See {@link BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)}
     */
    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Same acquire, post and release pattern as the connection state callback.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLEServiceDiscovered(gatt, status);
                releaseWakelock();
            }

        });
    }

    /**
     * The implementation of this callback will be executed when a read operation of a characteristic
     * has completed. Once the operation is completed successful, the characteristic can be accessed
     * from {@link BluetoothGatt} by calling
     * {@link BluetoothGatt#getCharacteristic(java.util.UUID)} using the service and
     * characteristic UUID.
     * <p>
     * To read the value of the characteristic, use
     * {@link BluetoothGattCharacteristic#getValue()}.
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     * @param characteristic See
     *            {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     */
    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, final int status) {
        // Same acquire, post and release pattern. The characteristic object is passed on, so its
        // value may have changed by the time the hook reads it.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLECharacteristicRead(gatt, characteristic, status);
                releaseWakelock();
            }
        });
    }

    /**
     * The implementation of this callback will be executed when a write operation of a characteristic
     * has completed.
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     * @param characteristic See
     *            {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt,
     *            BluetoothGattCharacteristic, int)}
     */
    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, final int status) {
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLECharacteristicWrite(gatt, characteristic, status);
                releaseWakelock();
            }
        });
    }

    /**
     * The implementation of this callback will be executed when the value of a characteristic has
     * changed. The new value can be read by calling
     * {@link BluetoothGattCharacteristic#getValue()}
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt,
     *            BluetoothGattCharacteristic)}
     * @param characteristic See
     *            {@link BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt,
     *            BluetoothGattCharacteristic)}
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        // Notifications take no wake lock and go to NotificationRunnable instead of a BLE* hook.
        // Null characteristics or null values are dropped here.
        if (characteristic != null && characteristic.getValue() != null) {
            NotificationRunnable notifyRunnable = new NotificationRunnable(characteristic);
            mHandler.post(notifyRunnable);
        } else {
            HostAppLog.d("BLEGattCallback: Notification with null characteristic received, ignoring notification");
        }
    }

    /**
     * The implementation of this callback will be executed when a read operation of a descriptor
     * has completed.
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onDescriptorRead(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     * @param descriptor See
     *            {@link BluetoothGattCallback#onDescriptorRead(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onDescriptorRead(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     */
    @Override
    public final void onDescriptorRead(final BluetoothGatt gatt,
            final BluetoothGattDescriptor descriptor, final int status) {
        // Same acquire, post and release pattern as the other completion callbacks.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLEDescriptorRead(gatt, descriptor, status);
                releaseWakelock();
            }
        });
    }

    /**
     * The implementation of this callback will be executed when a write operation of a descriptor
     * has completed.
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onDescriptorWrite(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     * @param descriptor See
     *            {@link BluetoothGattCallback#onDescriptorWrite(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onDescriptorWrite(BluetoothGatt,
     *            BluetoothGattDescriptor, int)}
     */
    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt,
            final BluetoothGattDescriptor descriptor, final int status) {
        // Same acquire, post and release pattern as the other completion callbacks.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLEDescriptorWrite(gatt, descriptor, status);
                releaseWakelock();
            }
        });
    }

    /**
     * The implementation of this callback will be executed when a read operation of the remote rssi
     * has completed. The new value can be read by the {@code rssi} parameter
     *
     * @param gatt See
     *            {@link BluetoothGattCallback#onReadRemoteRssi(BluetoothGatt,
     *            int, int)}
     * @param rssi See
     *            {@link BluetoothGattCallback#onReadRemoteRssi(BluetoothGatt,
     *            int, int)}
     * @param status See
     *            {@link BluetoothGattCallback#onReadRemoteRssi(BluetoothGatt,
     *            int, int)}
     */
    @Override
    public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        // Same acquire, post and release pattern. The rssi value is captured as a final parameter.
        getWakeLock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLEReadRemoteRSSI(gatt, rssi, status);
                releaseWakelock();
            }
        });
    }
}
