package com.velnenor.smartconnect.hostapp.ellis.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.velnenor.smartconnect.hostapp.ellis.receivers.ScheduledWorkReceiver;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class that wraps {@link AlarmManager} and {@link PowerManager} to
 * run work wrapped in a wakelock after a given amount of time or at a given time.
 */
public class WakefulTaskManager {

    public final static String EXTRA_WAKEFUL_WORK_ID = "extra.com.sonymobile.smartconnect.hostapp.ellis.wakeful_work_id";

    /**
     * Static, so work ids stay unique and lookups work across all instances and from the receiver
     * via getScheduledWork.
     */
    private final static SparseArray<ScheduledWork> mDelayedWork = new SparseArray<ScheduledWork>();
    /**
     * Ids start at 1; cancelRunnable relies on a valid id being greater than 0.
     */
    private static int mNextWorkID = 1;

    private AlarmManager mAlarmManager;
    private PowerManager mPowerManager;
    private Context mContext;

    /**
     * Contains information about a delayed runnable job
     */
    private static class ScheduledWork {
        public DelayedRunnable delayedRunnable;
        public PendingIntent pendingIntent;
    }

    /**
     * Wraps a {@link Runnable} with a power lock.
     */
    public static class DelayedRunnable implements Runnable {

        private Runnable mRunnable;
        private PowerManager.WakeLock mWakeLock;

        public DelayedRunnable(PowerManager.WakeLock wakelock, Runnable runnable) {
            mRunnable = runnable;
            mWakeLock = wakelock;
        }

        @Override
        public void run() {
            HostAppLog.d("Running '%s'", mRunnable.toString());
            // The lock is held only while the runnable executes; if run() throws, release() is
            // skipped and the lock stays held.
            mWakeLock.acquire();
            mRunnable.run();
            mWakeLock.release();
        }

        public Runnable getRunnable(){
            return mRunnable;
        }
    }

    public WakefulTaskManager(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The application context is kept so the manager does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
    }

    /**
     * <p>
     * Runs a Runnable after the specified delay.<br>
     * <br>
     * <strong>WARNING!</strong> Please make sure it is not possible to queue
     * the same exact {@link Runnable}-object simultaneously.
     * </p>
     *
     * @param runnable
     *            Runnable to run
     * @param delayMillis
     *            Delay in milliseconds
     */
    public void addScheduleRunnable(Runnable runnable, long delayMillis) {
        addTask(runnable, delayMillis, false);
    }

    /**
     * Run a Runnable at a specified time.
     *
     * @param runnable
     * @param epoch
     *            Time in epoch.
     */
    public void addExactRunnable(Runnable runnable, long epoch) {
        addTask(runnable, epoch, true);
    }

    /**
     * Adds a runnable to the queue.
     *
     * @param runnable
     *            the runnable to add to the queue
     * @param timeMillis
     *            delay or epoch
     * @param isExact
     *            is epoch or delay
     */
    private void addTask(Runnable runnable, long timeMillis, boolean isExact) {
        // Each task gets its own id, used as both the map key and the PendingIntent request code
        // so alarms never replace each other.
        int workID = mNextWorkID++;
        PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                WakefulTaskManager.class.getSimpleName());
        DelayedRunnable task = new DelayedRunnable(wakeLock, runnable);

        Intent intent = new Intent(mContext, ScheduledWorkReceiver.class);
        // The type makes intents with different runnables distinct for intent matching and shows
        // which runnable an alarm belongs to.
        intent.setType(runnable.toString());
        intent.putExtra(EXTRA_WAKEFUL_WORK_ID, workID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, workID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (isExact) {
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device.
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            HostAppLog.d("Scheduled '%s' at %s, workId: %d", runnable.toString(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(
                            timeMillis)), workID);
        } else {
            // The delay is relative to elapsed time since boot, so wall-clock changes do not shift
            // it.
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeMillis, pendingIntent);
            HostAppLog.d("Scheduled '%s' in %d ms, workId: %d", runnable.toString(), timeMillis,
                    workID);
        }

        ScheduledWork scheduledWork = new ScheduledWork();
        scheduledWork.delayedRunnable = task;
        scheduledWork.pendingIntent = pendingIntent;
        // The entry stays until it is cancelled or taken by getScheduledWork when the alarm fires.
        mDelayedWork.put(workID, scheduledWork);
    }

    public void cancelRunnable(Runnable runnable) {
        if (runnable != null) {
            int workId = -1;
            ScheduledWork scheduledWork = null;
            // Only the first entry whose runnable equals the argument is cancelled; duplicates
            // queued with the same runnable remain.
            for (int i = 0; i < mDelayedWork.size(); i++) {
                int key = mDelayedWork.keyAt(i);
                scheduledWork = mDelayedWork.get(key);
                if (scheduledWork != null &&
                        scheduledWork.delayedRunnable.getRunnable().equals(runnable)) {
                    workId = key;
                    break;
                }
            }
            if (workId > 0 && scheduledWork != null) {
                mDelayedWork.remove(workId);
                mAlarmManager.cancel(scheduledWork.pendingIntent);
                HostAppLog
                        .d("Cancelled '%s', workId: %d", scheduledWork.delayedRunnable.getRunnable().toString(),
                                workId);
            }
        }
    }

    /**
     * Matches the exact runtime class only; subclasses of clazz are not cancelled.
     */
    public void cancelRunnableClass(Class<?> clazz) {
        if (clazz == null) {
            HostAppLog.d("NULL!!");
        } else {
            for(int i = 0; i < mDelayedWork.size(); i++) {
                int workId = mDelayedWork.keyAt(i);
                ScheduledWork scheduledWork = mDelayedWork.get(workId);
                if (scheduledWork != null &&
                        scheduledWork.delayedRunnable.getRunnable().getClass().equals(clazz)) {
                    mAlarmManager.cancel(scheduledWork.pendingIntent);
                    mDelayedWork.remove(workId);
                    // The following entries shift down after a removal
                    i--;
                    HostAppLog
                            .d("Cancelled '%s', workId: %d", scheduledWork.delayedRunnable.getRunnable().toString(),
                                    workId);
                }
            }
        }
    }

    /**
     * @param workID
     *            Get a delayed runnable from a work id.
     * @return Returns a DelayedRunnable for the given work id, or null if none is scheduled.
     */
    public static DelayedRunnable getScheduledWork(int workID) {
        ScheduledWork scheduledWork = mDelayedWork.get(workID);
        DelayedRunnable task = null;
        if (scheduledWork != null) {
            // Taking the work removes it, so a second lookup for the same id returns null and the
            // task runs at most once.
            mDelayedWork.remove(workID);
            task = scheduledWork.delayedRunnable;
        }
        return task;
    }

}
