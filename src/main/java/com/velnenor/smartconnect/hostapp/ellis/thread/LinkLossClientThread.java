/*
 * Keeps the accessory's Link Loss alert level in step with the security-lost-warning preference.
 * The level is written on each connected state-change command, and again whenever that preference
 * changes, because the object registers itself as a preference listener in its constructor and
 * unregisters in tearDown. Both paths go through updateAlert, which reads the preference and
 * queues a write of level 2 or 0.
 */
package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.bluetoothleutils.profiles.ImmediateAlertProfile;
import com.velnenor.bluetoothleutils.profiles.LinkLossProfile;
import com.velnenor.smartconnect.hostapp.ellis.request.Request;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Client thread that writes the Link Loss alert level to the accessory.
 */
public class LinkLossClientThread extends BLEClientThread
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String CLIENT_THREAD_NAME = "Link_Loss_Client_Thread";
    private SharedPreferences mSharedPreferences;

    /**
     * Creates a new Link Loss client thread.
     * @param context Android context to be used.
     */
    public LinkLossClientThread(Context context) {
        super(CLIENT_THREAD_NAME, context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Listening starts at construction and lasts until tearDown, so a preference change
        // triggers a write even when no connection command has arrived; if the characteristic
        // cannot be found then, sendLinkLossAlertLevel only logs.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void tearDown() {
        super.tearDown();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onBLENotification(BluetoothGattCharacteristic characteristic) {
        // No notifications
    }

    @Override
    protected void onCommand(Intent intent) {
        if (intent == null) {
            HostAppLog.d("LinkLossClientThread: intent null, returning");
            return;
        }
        String action = intent.getAction();
        Bundle extra = intent.getExtras();

        // getExtras returns null when the intent carries no extras, so a state change without the
        // connection flag is dropped here rather than treated as a disconnect.
        if (TextUtils.isEmpty(action) || extra == null) {
            HostAppLog.d("LinkLossClientThread: No extra or empty bundle, returning");
            return;
        }

        if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change".equals(action)) {

            boolean isConnected = extra.getBoolean(
                    "com.velnenor.smartconnect.hostapp.extra.handle_connection_state");

            // A disconnected state writes nothing.
            if (isConnected) {
                updateAlert();
            }
        }
    }

    /**
     * Write completions, successful or failed, are ignored, so a failed write is not retried.
     */
    @Override
    protected void onBLERequestComplete(BluetoothGattCharacteristic characteristic, boolean status,
            Request.REQUEST_TYPE type) {
        // We can ignore read/write request here since this service is only a write service...
    }

    /**
     * Finds the alert level characteristic of the link loss service, sets the level on it through
     * ImmediateAlertProfile.setAlertlevel and queues a write. A null result at either step is
     * logged and nothing is written.
     */
    private void sendLinkLossAlertLevel(int level) {
        BluetoothGattCharacteristic linkLossChara = getRequestManager()
                .getGattChara(LinkLossProfile.LINK_LOSS_SERVICE_UUID,
                        LinkLossProfile.ALERT_LEVEL_UUID);

        if (linkLossChara != null) {
            linkLossChara = ImmediateAlertProfile.setAlertlevel(linkLossChara, level);
            if (linkLossChara != null) {
                getRequestManager().addRequest(linkLossChara, this, Request.REQUEST_TYPE.WRITE);
            } else {
                HostAppLog.d("Link loss alert level characteristic is null after value setup");
            }
        } else {
            HostAppLog.d("Link loss alert level characteristic is null");
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        // The wake lock covers only the preference check and the queueing of the write; for other
        // keys it is acquired and released with no work in between.
        acquireWakelock();
        if ("preference_security_lost_warning".equals(key)) {
            updateAlert();
        }
        releaseWakeLock();
    }

    /**
     * check if we should alert or not (security lost service).
     *
     * @return {@code true} if we should alert, {@code false} otherwise.
     */
    private boolean shouldAlert() {
        return mSharedPreferences
                .getBoolean("preference_security_lost_warning", false);
    }

    /**
     * Writes the link loss alert level: high (2) when alerts are enabled, none (0) otherwise.
     */
    private void updateAlert() {
        if (shouldAlert()) {
            sendLinkLossAlertLevel(2);
        } else {
            sendLinkLossAlertLevel(0);
        }
    }
}
