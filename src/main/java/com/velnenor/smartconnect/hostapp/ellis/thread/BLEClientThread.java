package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.request.NotificationCallback;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.ellis.request.RequestCallback;
import com.velnenor.smartconnect.hostapp.ellis.request.RequestManager;

/**
 * Base of the clients of the band's GATT services. Each client runs its commands, request
 * results and notifications one at a time on a HandlerThread of its own.
 */
public abstract class BLEClientThread implements RequestCallback, NotificationCallback {

    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final PowerManager.WakeLock mWakeLock;

    /**
     * @param name    the name of the thread
     * @param context the context that the client works in
     */
    public BLEClientThread(String name, Context context) {
        mContext = context;
        // The thread must be started before getLooper() is called. On a thread that has not
        // started, getLooper() returns null and the Handler constructor would fail.
        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        // The lock is not counted, so a single release() ends every earlier acquire, timed or not.
        // Because of this, tearDown always lets the device sleep, however often the lock was
        // taken.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Handles a command on the client's thread.
     *
     * @param intent the command
     */
    protected abstract void onCommand(Intent intent);

    /**
     * Handles the result of a request on the client's thread.
     *
     * @param characteristic the characteristic of the request
     * @param success        whether the request succeeded
     * @param type           the kind of request
     */
    protected abstract void onBLERequestComplete(BluetoothGattCharacteristic characteristic,
            boolean success, Request.REQUEST_TYPE type);

    /**
     * Handles a notification on the client's thread.
     *
     * @param characteristic the characteristic that notified
     */
    protected abstract void onBLENotification(BluetoothGattCharacteristic characteristic);

    /**
     * Queues a command for the client's thread.
     *
     * @param intent the command
     */
    public void newCommand(final Intent intent) {
        // Posting puts commands, request results and notifications in one queue, so they run one
        // at a time in the order they were posted. The caller returns at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onCommand(intent);
            }
        });
    }

    @Override
    public void onRequestComplete(final BluetoothGattCharacteristic chara, final boolean success,
            final Request.REQUEST_TYPE requestType) {
        // Results may come from any thread. Posting them moves the handling onto the client's
        // thread, in order with its commands.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLERequestComplete(chara, success, requestType);
            }
        });
    }

    @Override
    public void onNotification(final BluetoothGattCharacteristic characteristic) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onBLENotification(characteristic);
            }
        });
    }

    /**
     * Stops the client's thread and lets the device sleep.
     */
    public void tearDown() {
        // This drops every command, result and notification not yet run. After quitSafely, the one
        // already running still finishes, and anything posted later is refused and never runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
        releaseWakeLock();
    }

    /**
     * @return true when the band is connected
     */
    protected boolean isReady() {
        return getEllisAppCore().isConnected();
    }

    /**
     * @return the queue of GATT requests
     */
    protected RequestManager getRequestManager() {
        return RequestManager.getInstance();
    }

    /**
     * @return the context that the client works in
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * @return the handler of the client's thread
     */
    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * @return the application
     */
    protected EllisAppCore getEllisAppCore() {
        // The application object must be an EllisAppCore; any other class throws
        // ClassCastException here.
        return (EllisAppCore) mContext.getApplicationContext();
    }

    /**
     * Keeps the device awake for a while.
     *
     * @param timeout milliseconds
     */
    protected void acquireWakelock(long timeout) {
        mWakeLock.acquire(timeout);
    }

    /**
     * Keeps the device awake until {@link #releaseWakeLock()}.
     */
    protected void acquireWakelock() {
        mWakeLock.acquire();
    }

    /**
     * Lets the device sleep again.
     */
    protected void releaseWakeLock() {
        // A timed hold may already have run out, and tearDown may come after an earlier release.
        // In both cases the check makes this call do nothing.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
