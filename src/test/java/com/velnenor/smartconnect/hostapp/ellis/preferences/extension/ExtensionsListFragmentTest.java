package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsListFragmentTest {

    private static Preference active(ExtensionsListFragment fragment) throws InterruptedException {
        PreferenceCategory category =
                (PreferenceCategory) fragment.findPreference("preference_active_extension");
        Screens.waitFor(() -> category.getPreferenceCount() != 0);
        return category.getPreference(0);
    }

    @Test
    public void makesTheChosenApplicationTheActiveOne() throws InterruptedException {
        MainPreferences screen = Screens.openHeader(Screens.start(),
                R.id.header_applications_settings);
        ExtensionsListFragment fragment = (ExtensionsListFragment) Screens.fragment(screen);
        Preference player = active(fragment);
        assertEquals("Media player", player.getTitle());

        player.getOnPreferenceClickListener().onPreferenceClick(player);
        AlertDialog choice = (AlertDialog) Screens.dialog(screen, SelectActiveExtensionDialog.TAG)
                .getDialog();
        ListView choices = choice.getListView();
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.extension_none_package_name),
                Utils.getActiveExtensionPackageName(screen));
        assertEquals("None", active(fragment).getTitle());
    }
}
