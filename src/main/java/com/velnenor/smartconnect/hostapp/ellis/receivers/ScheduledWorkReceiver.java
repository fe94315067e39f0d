/*
 * Runs scheduled work on request. It reads a work id from the intent, looks up the matching
 * DelayedRunnable in WakefulTaskManager and starts it on a new thread instead of the receiver's
 * thread.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.ellis.utils.WakefulTaskManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Broadcast receiver that handles Scheduled work requests
 * from the WakefulTaskManager.
 */
public class ScheduledWorkReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent == null) {
      HostAppLog.d("ScheduledWorkReceiver: Null intent ignoring");
      return;
    }

    // A missing id yields the default -1, which the check below rejects along with any other
    // negative id; an id with no registered work returns null and is skipped.
    int wake_full_work_id = intent.getIntExtra("extra.com.sonymobile.smartconnect.hostapp.ellis.wakeful_work_id", -1);

    if (wake_full_work_id < 0) {
      HostAppLog.d("ScheduledWorkReceiver: Not work id provided ignoring");
      return;
    }

    WakefulTaskManager.DelayedRunnable lifelogSyncer =
        WakefulTaskManager.getScheduledWork(wake_full_work_id);

    if (lifelogSyncer != null) {
      Thread runTask = new Thread(lifelogSyncer);
      runTask.start();
    }
  }
}
