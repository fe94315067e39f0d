/*
 * Handles the periodic analytics alarm. It pushes the app settings to Google Analytics when the
 * accessory was connected recently or is connected now, then schedules the next sync through
 * setupGASync. Intents that are null, have no action or carry another action are logged and
 * dropped without rescheduling.
 */
package com.velnenor.smartconnect.hostapp.ellis.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

public class AnalyticsReceiver extends BroadcastReceiver {

  public static final String ACTION_GA_PERIODIC_SYNC
    = "action_ga_periodic_sync";
  public static final String EXTRA_GA_SYNC_DAY = "extra_sync_day";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      HostAppLog.d("AnalyticsReceiver: null intent nothing todo here");
      return;
    }

    if (TextUtils.isEmpty(intent.getAction())) {
      HostAppLog.d(
        "AnalyticsReceiver:  intent without action nothing todo here");
      return;
    }

    if (!ACTION_GA_PERIODIC_SYNC.equals(intent.getAction())) {
      HostAppLog.d(
        "AnalyticsReceiver: incorrect action ignoring intent");
      return;
    }

    // We do actually want to send an sync event
    GoogleAnalyticsManager analyticsManager = GoogleAnalyticsManager
      .getInstance(context);
    SharedPreferences mSharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(context);
    EllisAppCore mAppCore = (EllisAppCore)context.getApplicationContext();

    // With no stored connection time the default 0 makes timePassed equal to the current epoch
    // time, far more than a week, so only a live connection can trigger the push.
    long connectTime = mSharedPreferences.getLong(
      "preference_time_last_connection", 0L);

    long now = System.currentTimeMillis();
    long timePassed = (now - connectTime);

    // Settings are only pushed if connected within the last week
    if (timePassed < 604800000L
      || mAppCore.isConnected()) {
      // The limit 604800000 ms equals 7 × 24 × 3600 × 1000; a last connection three days ago gives
      // about 259200000 and reaches this push.
      analyticsManager.pushAppSettings();
    }

    // schedule the next periodic sync
    analyticsManager.setupGASync();
  }
}
