/*
 * Checks the applications list built with Phone as the application. It covers which extensions the
 * list recommends and where a click on one leads. It also covers how a recommended extension that
 * is installed moves to My apps. Host.shutdown runs after each test.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.sonyericsson.extras.liveware.Companion;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.Phone;
import com.velnenor.smartconnect.hostapp.ellis.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class ExtensionsListFragmentTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void recommendsExtensionsAndOpensTheirPlayNowAddress() throws InterruptedException {
        // Screens.applications opens the list, whose recommended category holds two entries in
        // this order.
        ExtensionsListFragment list = Screens.applications();
        PreferenceCategory recommended =
                (PreferenceCategory) list.findPreference("preference_recommended_extensions");
        assertEquals(2, recommended.getPreferenceCount());
        assertEquals("Action camera", recommended.getPreference(0).getTitle());
        Preference office = recommended.getPreference(1);
        assertEquals("Office suite", office.getTitle());

        // The click listener is called directly, and the activity it starts carries the
        // extension's web address as its data.
        office.getOnPreferenceClickListener().onPreferenceClick(office);
        assertEquals(Uri.parse("https://example.com/office"),
                shadowOf(list.getActivity()).getNextStartedActivity().getData());
    }

    @Test
    public void movesAnInstalledRecommendedExtensionToMyApps() throws InterruptedException {
        // The extension is registered before the list opens, so the list finds it already
        // installed.
        Companion.registerExtension(Host.context(), "com.example.office.lite", "Office lite");

        ExtensionsListFragment list = Screens.applications();
        PreferenceCategory mine =
                (PreferenceCategory) list.findPreference("preference_my_extensions");
        boolean moved = false;
        for (int i = 0; i < mine.getPreferenceCount(); i++) {
            // The moved extension keeps its recommended flag inside My apps.
            moved |= ((ExtensionPreference) mine.getPreference(i)).isRecommended();
        }
        assertTrue(moved);
        PreferenceCategory recommended =
                (PreferenceCategory) list.findPreference("preference_recommended_extensions");
        // Only the entry that is not installed stays in the recommended category.
        assertEquals(1, recommended.getPreferenceCount());
        assertEquals("Action camera", recommended.getPreference(0).getTitle());
    }
}
