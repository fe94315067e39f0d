/*
 * Checks that the main screen's options menu offers Debug only once the debug file exists and the
 * log is initialised again, and that the debug screen lists 15 commands. Three of them are tried
 * without a band connected: Get Mode shows the not-connected toast, Lifelog starts the lifelog
 * activity, and Connect switches the screen to the device list.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.lifelog.LifeLogActivity;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /**
     * Clicks the first row whose text1 reads the item and idles the main looper so the click's
     * work runs; fails the test when no row matches.
     */
    private static void click(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            if (row.getText().toString().equals(item)) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void showsItsCommandsWhenTheDebugFileExists() throws IOException {
        MainPreferences main = Screens.start();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.preference_menu_debug));

        // Creating the file is followed by initialising the log again and starting a new main
        // screen, whose menu is then built anew.
        Host.context().getFileStreamPath("hostapp_debug").createNewFile();
        HostAppLog.initHostAppLog(Host.context());
        main = Screens.start();
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Debug", menu.findItem(R.id.preference_menu_debug).getTitle());
        shadowOf(main).clickMenuItem(R.id.preference_menu_debug);
        DebugActivity debug = (DebugActivity) Screens.next(main);
        ListView list = ((DebugFragment) Screens.fragment(debug)).getListView();
        assertEquals(15, list.getAdapter().getCount());

        click(list, "Get Mode");
        assertEquals(debug.getString(R.string.debug_toast_not_connected),
                ShadowToast.getTextOfLatestToast());

        click(list, "Lifelog");
        // Only the started intent is checked; the lifelog screen itself is not opened.
        assertEquals(LifeLogActivity.class.getName(),
                shadowOf(debug).getNextStartedActivity().getComponent().getClassName());

        click(list, "Connect");
        Fragment devices = Screens.fragment(debug);
        assertTrue(devices instanceof DeviceFragment);
    }
}
