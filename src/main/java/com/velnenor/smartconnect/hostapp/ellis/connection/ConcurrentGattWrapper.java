package com.velnenor.smartconnect.hostapp.ellis.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Used to wrap a Gatt object, allowing methods to be run in a concurrent manner.
 */
class ConcurrentGattWrapper {

    /**
     * Indicates that connection property is currently set to unknown.
     */
    public static final int UNKNOWN = -1;

    /**
     * Set only by openGatt and cleared only by closeGatt. All access goes through this object's
     * monitor.
     */
    private BluetoothGatt mGatt;

    /**
     * Stops closeGatt from starting a second close of the same GATT while the first is still under
     * way.
     */
    private boolean mClosing = false;

    /**
     * Holds UNKNOWN until setConnectionState is called, and is reset to UNKNOWN on every
     * closeGatt.
     */
    private int mState = ConcurrentGattWrapper.UNKNOWN;

    private int mStatus = ConcurrentGattWrapper.UNKNOWN;

    /**
     * Get the  Gatt object wrapped in this object.
     * Must be run in a synchronized manner.
     * 
     * @return The Gatt object wrapped in this object. Null if no Gatt is wrapped.
     */
    public synchronized BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Get a representation of the BLE network client.
     * Must be run in a synchronized manner.
     * 
     * @return The BLE network client, i.e. remote device wrapped in Gatt object. Null if no Gatt is wrapped.
     */
    public synchronized BluetoothDevice getGattDevice() {
        return getGatt() == null? null : getGatt().getDevice();
    }

    /**
     * Get the Bluetooth hardware address of the BLE network client.
     * Must be run in a synchronized manner.
     * 
     * @return Address or null if no Gatt is wrapped.
     */
    public synchronized String getGattDeviceAddress() {
        return getGattDevice() == null? null : getGattDevice().getAddress();
    }

    /**
     * Will close the current GATT connection and remove references to the Gatt object.
     * Must be run in a synchronized manner.
     */
    public synchronized void closeGatt() {
        // State and status are reset even when there is no GATT to close, so stale values never
        // outlive a close request.
        mState = ConcurrentGattWrapper.UNKNOWN;
        mStatus = ConcurrentGattWrapper.UNKNOWN;
        if(mGatt != null && !mClosing) {
            mClosing = true;
            try {
                // disconnect is called before close so the link is torn down before the client is
                // released.
                mGatt.disconnect();
                mGatt.close();
            } catch (NullPointerException e) {
                HostAppLog.d("closeGatt: Closing gatt caused exception", e);
            }
            // The reference is dropped even if the calls above threw, so the wrapper always ends
            // up empty.
            mGatt = null;
            mClosing = false;
        }
    }

    /**
     * Sets the GATT to use in this wrapper to a new GATT connection.
     * Any previous GATT connection is closed first.
     * Must be run in a synchronized manner.
     * 
     * @param context The context that the device will be connected to.
     * @param device The remote device the GATT connection will use.
     * @param callback The callback used for GATT communication.
     */
    public synchronized void openGatt(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        // At most one GATT exists at a time. The previous one is closed before a new connection
        // starts. autoConnect is false, so this is a direct connect attempt.
        closeGatt();
        mGatt = device.connectGatt(context, false, callback);
    }

    /**
     * Compare the contained Gatt object with the provided Gatt to see if they are the same.
     * Must be run in a synchronized manner.
     * 
     * @param gatt The Gatt object to compare with.
     * @return True if the objects are the equal.
     */
    public synchronized boolean compare(BluetoothGatt gatt) {
        // A null GATT never matches, even when none is wrapped.
        return gatt != null && mGatt != null && mGatt.equals(gatt);
    }

    /**
     * Gets the connection state (profile connection state check) for the device.
     * Must be run in a synchronized manner.
     * 
     * @return One of {@link BluetoothProfile#STATE_CONNECTED},
     * {@link BluetoothProfile#STATE_CONNECTING}, {@link BluetoothProfile#STATE_DISCONNECTED},
     * {@link BluetoothProfile#STATE_DISCONNECTING} or {@link ConcurrentGattWrapper#UNKNOWN}.
     */
    public synchronized int getConnectionState() {
        return mState;
    }

    /**
     * Sets the connection state for the device.
     * Must be run in a synchronized manner.
     * 
     * @param state New connection state. Should be one of {@link BluetoothProfile#STATE_CONNECTED},
     * {@link BluetoothProfile#STATE_CONNECTING}, {@link BluetoothProfile#STATE_DISCONNECTED},
     * {@link BluetoothProfile#STATE_DISCONNECTING} or {@link ConcurrentGattWrapper#UNKNOWN}.
     */
    public synchronized void setConnectionState(int state) {
        mState = state;
    }

    /**
     * Gets the connection status for the device.
     * Must be run in a synchronized manner.
     * 
     * @return One of {@link BluetoothGatt#GATT_SUCCESS}, {@link BluetoothGatt#GATT_FAILURE},
     * {@link BluetoothGatt#GATT_READ_NOT_PERMITTED}, {@link BluetoothGatt#GATT_WRITE_NOT_PERMITTED},
     * {@link BluetoothGatt#GATT_INSUFFICIENT_AUTHENTICATION},
     * {@link BluetoothGatt#GATT_REQUEST_NOT_SUPPORTED}, {@link BluetoothGatt#GATT_INSUFFICIENT_ENCRYPTION},
     * {@link BluetoothGatt#GATT_INVALID_OFFSET}, {@link BluetoothGatt#GATT_INVALID_ATTRIBUTE_LENGTH},
     * {@link BluetoothGatt#GATT_CONNECTION_CONGESTED}
     * or {@link ConcurrentGattWrapper#UNKNOWN}.
     */
    public synchronized int getConnectionStatus() {
        return mStatus;
    }

    /**
     * Sets the connection status for the device.
     * Must be run in a synchronized manner.
     * 
     * @param status New status of the connection. Should be one of {@link BluetoothGatt#GATT_SUCCESS},
     * {@link BluetoothGatt#GATT_FAILURE}, {@link BluetoothGatt#GATT_READ_NOT_PERMITTED},
     * {@link BluetoothGatt#GATT_WRITE_NOT_PERMITTED}, {@link BluetoothGatt#GATT_INSUFFICIENT_AUTHENTICATION},
     * {@link BluetoothGatt#GATT_REQUEST_NOT_SUPPORTED}, {@link BluetoothGatt#GATT_INSUFFICIENT_ENCRYPTION},
     * {@link BluetoothGatt#GATT_INVALID_OFFSET}, {@link BluetoothGatt#GATT_INVALID_ATTRIBUTE_LENGTH},
     * {@link BluetoothGatt#GATT_CONNECTION_CONGESTED}
     * or {@link ConcurrentGattWrapper#UNKNOWN}.
     */
    public synchronized void setConnectionStatus(int status) {
        mStatus = status;
    }

    /**
     * Will clear the cache of all available services and clear the GATT services
     * by calling the hidden method refresh in {@link BluetoothGatt}.
     * Must be run in a synchronized manner.
     * 
     * @return True, if method refresh was accepted,
     * False otherwise (error, method not available, no Gatt object provided).
     */
    public synchronized boolean clearServiceCache() {
        if (mGatt == null) {
            return false;
        } else {

            boolean success = false;
            try {
                // refresh is not public API, so it is looked up by reflection. A missing method
                // just returns false instead of throwing.
                Method localMethod = BluetoothGatt.class.getDeclaredMethod("refresh");
                localMethod.setAccessible(true);
                // A refresh that returns false, or any caught failure, leaves success false.
                success = (Boolean) localMethod.invoke(mGatt, (Object[]) null);
            } catch (NoSuchMethodException e) {
                HostAppLog.d("ConcurrentGattWrapper > clearServiceCache: Method refresh does not exist in BluetoothGatt");
            } catch (IllegalArgumentException e) {
                HostAppLog.d("ConcurrentGattWrapper > clearServiceCache: Invalid argument for method refresh in BluetoothGatt");
            } catch (IllegalAccessException e) {
                HostAppLog.d("ConcurrentGattWrapper > clearServiceCache: Unable to access method refresh in BluetoothGatt");
            } catch (InvocationTargetException e) {
                HostAppLog.d("ConcurrentGattWrapper > clearServiceCache: Unable to call method refresh in BluetoothGatt");
            }
            return success;
        }
    }

    /**
     * Will unpair the device that is associated with the GATT.
     * Must be run in a synchronized manner.
     */
    public synchronized void unpairDevice() {
        if (mGatt != null) {
            BluetoothDevice device = mGatt.getDevice();
            try {
                // removeBond is reached by reflection. Any failure is logged and ignored, so the
                // caller cannot tell whether the device was unpaired.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                HostAppLog.e(e, "ConcurrentGattWrapper > unpairDevice: Failed to remove pairing for device %s", device.getAddress());
                // Just print the exception and continue
            }
        }
    }

}
