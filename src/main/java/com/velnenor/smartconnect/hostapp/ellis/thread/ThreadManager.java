/*
 * Routes command intents to five client threads by their action string, building one of each
 * inside a lazily created process-wide singleton. sendClientCommand checks the action against
 * fixed strings first and against AHSActionList last, so an action matches at most one branch,
 * while the plain connection state change goes to two threads. A partial wake lock that is not
 * reference counted is held while a command is routed and while tearDown runs. tearDown clears the
 * singleton so the next getInstance builds fresh threads.
 */
package com.velnenor.smartconnect.hostapp.ellis.thread;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.Arrays;
import java.util.List;

/**
 * Manages client threads.
 */
public class ThreadManager {

    private AHSClientThread mAHSClientThread;
    private BASClientThread mBASClientThread;
    private DFUClientThread mDFUClientThread;
    private DISClientThread mDISClientThread;
    private LinkLossClientThread mLinkLossClientThread;
    private PowerManager.WakeLock mWakeLock;

    private static ThreadManager sInstance;

    /**
     * Short action names routed to mAHSClientThread, checked only after every specific branch has
     * failed; the battery status and failed DFU notification actions are matched earlier and are
     * not in this list.
     */
    private static final List<String> AHSActionList = Arrays.asList(
            "action.get_current_time",
            "action.get_lifelog_data",
            "action.get_mode",
            "action.get_protocol_version",
            "action.send_factory_reset",
            "action.send_mode_change",
            "action.send_notification",
            "action.send_set_user_target",
            "action.send_force_accessory_crash",
            "action.enable_acc",
            "action.disable_acc",
            "action.set_acc_interval",
            "action.back_lifelog_data",
            "action.send_auto_night",
            "action.send_smart_alarms");

    private ThreadManager(Context context) {
        mAHSClientThread = new AHSClientThread(context);
        mBASClientThread = new BASClientThread(context);
        mDFUClientThread = new DFUClientThread(context);
        mDISClientThread = new DISClientThread(context);
        mLinkLossClientThread = new LinkLossClientThread(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                ThreadManager.class.getSimpleName());
        // Not reference counted, so one release undoes any number of acquires, and the isHeld
        // check in each finally block is enough to free it.
        mWakeLock.setReferenceCounted(false);
    }

    /**
     * Gets the only instance of this class ThreadManager.
     * @param context Android context to be used.
     * @return the ThreadManager instance.
     */
    public static synchronized ThreadManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold a short-lived caller context; the context argument of later calls is ignored.
            sInstance = new ThreadManager(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Distributes a command to the corresponding client thread.
     * @param intent that containing the command.
     */
    public synchronized void sendClientCommand(Intent intent) {
        try {
            // Acquired before the null checks, so the finally block, which also runs on the early
            // returns, has a held lock to release.
            mWakeLock.acquire();

            if (intent == null) {
                HostAppLog.d("ThreadManager: got client command with a null intent, ignoring");
                return;
            }
            String action = intent.getAction();
            HostAppLog.d("ThreadManager: Got a new command with action %s", action);

            if (TextUtils.isEmpty(action)) {
                HostAppLog.d("ThreadManager: Received empty intent action, nothing todo");
                return;
            } else if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dfu"
                    .equals(action)) {
                mDFUClientThread.newCommand(intent);
            } else if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_dis"
                    .equals(action)) {
                mDISClientThread.newCommand(intent);
            } else if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change"
                    .equals(action)) {
                // The plain connection state change goes to both threads; the link loss thread
                // writes its alert level on connect.
                mAHSClientThread.newCommand(intent);
                mLinkLossClientThread.newCommand(intent);
            } else if ("com.velnenor.smartconnect.hostapp.action.handle_connection_state_change_bas"
                    .equals(action) ||
                    "action.get_battery_status".equals(action)) {
                mBASClientThread.newCommand(intent);
            } else if ("action.show_failed_dfu_notification".equals(action)) {
                mDFUClientThread.newCommand(intent);
            } else if (AHSActionList.contains(action)) {
                mAHSClientThread.newCommand(intent);
            } else {
                HostAppLog.d("ThreadManager: Unknown action: " + action);
            }
        } finally {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Stops all the running threads.
     */
    public synchronized void tearDown() {
        try {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            // The singleton is cleared first, so a getInstance call after this builds a new
            // manager with new threads instead of returning this torn-down one.
            destroyInstance();
            tearDownThread(mAHSClientThread);
            tearDownThread(mBASClientThread);
            tearDownThread(mDFUClientThread);
            tearDownThread(mDISClientThread);
            tearDownThread(mLinkLossClientThread);
            mAHSClientThread = null;
            mBASClientThread = null;
            mDFUClientThread = null;
            mDISClientThread = null;
            mLinkLossClientThread = null;
        } finally {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                // The field is set to null after release, so this instance holds no wake lock once
                // torn down.
                mWakeLock = null;
            }
        }
    }

    private static synchronized void destroyInstance() {
        sInstance = null;
    }

    /**
     * The null check lets a repeated tearDown skip threads that an earlier call already cleared.
     */
    private void tearDownThread(final BLEClientThread thread) {
        if (thread != null) {
            thread.tearDown();
        }
    }
}
