package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.smartconnect.hostapp.ellis.Host;
import com.velnenor.smartconnect.hostapp.ellis.Phone;
import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class ExtensionsListFragmentTest {

    private MainPreferences mScreen;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Opens the applications screen and lets it load; returns the category under the key. */
    private PreferenceCategory category(String key) throws InterruptedException {
        mScreen = Screens.openHeader(Screens.start(), R.id.header_applications_settings);
        ExtensionsListFragment fragment = (ExtensionsListFragment) Screens.fragment(mScreen);
        PreferenceCategory active =
                (PreferenceCategory) fragment.findPreference("preference_active_extension");
        Screens.waitFor(() -> active.getPreferenceCount() != 0);
        return (PreferenceCategory) fragment.findPreference(key);
    }

    @Test
    public void recommendsExtensionsAndOpensTheirPlayNowAddress() throws InterruptedException {
        PreferenceCategory recommended = category("preference_recommended_extensions");
        assertEquals(2, recommended.getPreferenceCount());
        assertEquals("Action camera", recommended.getPreference(0).getTitle());
        Preference office = recommended.getPreference(1);
        assertEquals("Office suite", office.getTitle());

        office.getOnPreferenceClickListener().onPreferenceClick(office);
        assertEquals(Uri.parse("https://example.com/office"),
                shadowOf(mScreen).getNextStartedActivity().getData());
    }

    @Test
    public void movesAnInstalledRecommendedExtensionToMyApps() throws InterruptedException {
        String office = "com.example.office.lite";
        PackageInfo info = new PackageInfo();
        info.packageName = office;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = office;
        shadowOf(Host.context().getPackageManager()).installPackage(info);
        ContentValues extension = new ContentValues();
        extension.put("packageName", office);
        extension.put("extension_key", "office-key");
        Uri row = Host.context().getContentResolver().insert(Registration.Extension.URI,
                extension);
        ContentValues registration = new ContentValues();
        registration.put("extensionId", row.getLastPathSegment());
        registration.put("hostAppPackageName", Host.context().getPackageName());
        Host.context().getContentResolver().insert(
                Uri.withAppendedPath(DeviceInfo.BASE_URI, "registration"), registration);

        PreferenceCategory mine = category("preference_my_extensions");
        boolean moved = false;
        for (int i = 0; i < mine.getPreferenceCount(); i++) {
            moved |= ((ExtensionPreference) mine.getPreference(i)).isRecommended();
        }
        assertTrue(moved);
        PreferenceCategory recommended = (PreferenceCategory) ((ExtensionsListFragment)
                Screens.fragment(mScreen)).findPreference("preference_recommended_extensions");
        assertEquals(1, recommended.getPreferenceCount());
        assertEquals("Action camera", recommended.getPreference(0).getTitle());
    }
}
