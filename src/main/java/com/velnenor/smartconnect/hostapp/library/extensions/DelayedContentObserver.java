/*
 * Debounces content-change notifications: each onChange cancels any pending run of the runnable
 * and posts it again after the delay, so a burst of changes leads to a single run once changes
 * stop for mDelay milliseconds. The handler both delivers the observer's notifications and runs
 * the delayed runnable.
 */
package com.velnenor.smartconnect.hostapp.library.extensions;

import android.database.ContentObserver;
import android.os.Handler;

public class DelayedContentObserver extends ContentObserver {

    private final Handler mHandler;
    private final int mDelay;
    private Runnable mRunner;

    public DelayedContentObserver(final Handler handler, final int delay, final Runnable runner) {
        super(handler);
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        mHandler = handler;
        mDelay = delay;
        mRunner = runner;
    }

    @Override
    public void onChange(final boolean selfChange) {
        mHandler.removeCallbacks(mRunner);
        mHandler.postDelayed(mRunner, mDelay);
    }

    /**
     * Passing null clears every pending callback and message on this handler, including ones
     * posted by other code sharing it.
     */
    public void removeCallbacksAndMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

}
