/*
 * Checks the list of apps whose notifications are passed on, from loading through the user's
 * choices. Apps become visible by giving the package manager launcher entries. The list loads in
 * the background, and each click is compared with the package set that NotificationsUtils saves.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    /**
     * Adds a launcher match for the app to Robolectric's package manager, so a query for launcher
     * activities returns it with the given label.
     */
    private static void installLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /**
     * The saved packages are sorted so that the comparison does not depend on the set's order.
     */
    private static String selected() {
        List<String> packages = new ArrayList<>(NotificationsUtils.getSelectedPackageList(Host.context()));
        Collections.sort(packages);
        return packages.toString();
    }

    @Test
    public void savesTheAppsThatTheUserChooses() {
        installLauncherApp("com.google.android.gm", "Mail");
        installLauncherApp("com.example.chat", "Chat");
        // The user leaves while the list loads, and comes back: it loads again.
        Queue<Runnable> background = Host.holdBackgroundTasks();
        // Background tasks are held before the screen is built, so the list's load cannot run yet.
        ActivityController<MainPreferences> controller =
                Robolectric.buildActivity(MainPreferences.class).setup();
        MainPreferences screen = Screens.openHeader(controller.get(),
                R.id.header_incoming_notification_switch);
        // The activity goes away and comes back while the held load has not run. The list must
        // still fill once the held tasks run after the resume.
        controller.pause().stop().restart().start().resume();
        Host.runHeld(background);
        NotificationsFragment fragment = (NotificationsFragment) Screens.fragment(screen);
        ListView list = fragment.getListView();
        assertNotNull(list.getAdapter());
        // The list's header row comes first; a prioritized app starts selected.
        assertEquals("Chat", ((ApplicationItem) list.getItemAtPosition(1)).getLabel());
        assertFalse(list.isItemChecked(1));
        assertTrue(list.isItemChecked(2));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Clicking Chat adds it to the saved set. com.android.mms is in the set even though no
        // launcher entry was added for it.
        assertEquals("[com.android.mms, com.example.chat, com.google.android.gm]", selected());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Clicking the checked app at position 2 removes it from the set.
        assertEquals("[com.android.mms, com.example.chat]", selected());
    }
}
