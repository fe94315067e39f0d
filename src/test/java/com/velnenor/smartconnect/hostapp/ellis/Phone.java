package com.velnenor.smartconnect.hostapp.ellis;

import com.sonyericsson.extras.liveware.Companion;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app on a phone where the companion app is installed before it starts, so that the app's
 * own start registers with it. Background tasks run in turn with the rest, as the host harness
 * runs the phone.
 */
public class Phone extends EllisAppCore {
    @Override
    public void onCreate() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Companion.install(this);
        super.onCreate();
    }
}
