package com.velnenor.smartconnect.hostapp.ellis.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShareLogProgressDialogTest {

    /** Sends the log from the debug screen, as a tap on its item does, and waits for the share. */
    private static void sendLog(DebugActivity debug) throws InterruptedException {
        ListView list = ((DebugFragment) Screens.fragment(debug)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            if (row.getText().toString().equals("Send Log")) {
                list.performItemClick(row, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        Screens.waitFor(() -> Screens.dialog(debug, ShareLogProgressDialog.TAG) == null);
        assertNull(Screens.dialog(debug, ShareLogProgressDialog.TAG));
    }

    @Test
    public void sendsTheLogOnlyWhenOneWasKept() throws IOException, InterruptedException {
        Host.context().getFileStreamPath("hostapp_debug").createNewFile();
        // Storage not mounted at start: no log is kept, so there is nothing to send.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        HostAppLog.initHostAppLog(Host.context());
        MainPreferences main = Screens.start();
        shadowOf(main).clickMenuItem(R.id.preference_menu_debug);
        DebugActivity debug = (DebugActivity) Screens.next(main);
        sendLog(debug);
        assertNull(shadowOf(debug).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostAppLog.initHostAppLog(Host.context());
        sendLog(debug);
        Intent send = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.getPath().endsWith("/hostapp_log.zip"));
    }
}
