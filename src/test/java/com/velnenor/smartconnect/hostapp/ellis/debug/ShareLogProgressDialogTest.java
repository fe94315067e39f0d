/*
 * Checks Send Log on the debug screen. When storage was unmounted as the log was initialised, no
 * share starts. When the screen is recreated while a share is under way, exactly one send intent
 * starts and no progress dialog remains. Background tasks are held in a queue and run with
 * Host.runHeld, so the recreate comes while the share's work is still pending.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class ShareLogProgressDialogTest {

    /** The background work of the share, run when the test lets it. */
    private Queue<Runnable> mBackground;

    @Before
    public void setUp() throws IOException {
        Host.context().getFileStreamPath("hostapp_debug").createNewFile();
        mBackground = Host.holdBackgroundTasks();
    }

    /** Taps Send Log on the debug screen. */
    private static void sendLog(DebugActivity debug) {
        // Clicks every row titled Send Log, then idles the main looper once so the taps'
        // main-thread work runs.
        ListView list = ((DebugFragment) Screens.fragment(debug)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            if (row.getText().toString().equals("Send Log")) {
                list.performItemClick(row, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendsTheLogOnlyWhenOneWasKeptAndOnceWhenTheScreenTurns() {
        // Storage not mounted at start: no log is kept, so there is nothing to send.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The log is initialised again after each storage change so that it takes the new state.
        HostAppLog.initHostAppLog(Host.context());
        ActivityController<DebugActivity> controller =
                Robolectric.buildActivity(DebugActivity.class).setup();
        sendLog(controller.get());
        Host.runHeld(mBackground);
        assertNull(Screens.dialog(controller.get(), ShareLogProgressDialog.TAG));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The screen turns while the state of the app is dumped to the log.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostAppLog.initHostAppLog(Host.context());
        sendLog(controller.get());
        controller.recreate();
        // The held work runs only after the recreate, so it completes against the new activity.
        Host.runHeld(mBackground);
        DebugActivity turned = controller.get();
        assertNull(Screens.dialog(turned, ShareLogProgressDialog.TAG));
        assertEquals(Intent.ACTION_SEND, shadowOf(turned).getNextStartedActivity().getAction());
        // A second started activity would mean the share was sent twice.
        assertNull(shadowOf(turned).getNextStartedActivity());
    }
}
