package com.velnenor.smartconnect.hostapp.ellis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.ellis.preferences.extension.ExtensionsListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the app's screens as a user reaches them, from the launcher screen on.
 */
public final class Screens {

    private static final List<ActivityController<? extends Activity>> sShown = new ArrayList<>();

    private Screens() {
    }

    /** Closes every activity shown so far, as a user leaving them does. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> shown : sShown) {
            try {
                shown.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // The activity got no further than where it stood.
            }
        }
        sShown.clear();
    }

    /** Opens the launcher screen. */
    public static MainPreferences start() {
        return (MainPreferences) show(new Intent(Host.context(), MainPreferences.class));
    }

    /** Starts the activity of an intent, as Android would, and shows it. */
    public static Activity show(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            sShown.add(controller);
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return show(intent);
    }

    /** The row of the header list that shows the header with the id. */
    public static View headerRow(PreferenceActivity activity, long headerId) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == headerId
                    || ((PreferenceActivity.Header) adapter.getItem(i)).id == headerId) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no header " + headerId);
    }

    /** Opens the screen of a header in place of the list, as a tap on its row does. */
    public static <T extends PreferenceActivity> T openHeader(T activity, long headerId) {
        headerRow(activity, headerId).findViewById(R.id.header_setting).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen that an activity shows last, leaving dialogs aside. */
    public static Fragment fragment(Activity activity) {
        Fragment shown = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (!(fragment instanceof DialogFragment)) {
                shown = fragment;
            }
        }
        return shown;
    }

    /**
     * Completes a back press that the app made: Robolectric only finishes the activity, where
     * Android first pops the fragment back stack.
     */
    public static void back(Activity activity) {
        if (activity.isFinishing() && activity.getFragmentManager().getBackStackEntryCount() > 0) {
            shadowOf(activity).resetIsFinishing();
            activity.getFragmentManager().popBackStackImmediate();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets a screen's background loading finish: runs the main looper until the condition holds,
     * for two seconds at most.
     */
    public static void waitFor(BooleanSupplier loaded) throws InterruptedException {
        for (int i = 0; i < 100 && !loaded.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Opens the applications screen from the launcher, as a tap on its header does, and lets it
     * load the extensions.
     */
    public static ExtensionsListFragment applications() throws InterruptedException {
        ExtensionsListFragment list = (ExtensionsListFragment) fragment(
                openHeader(start(), R.id.header_applications_settings));
        PreferenceCategory active =
                (PreferenceCategory) list.findPreference("preference_active_extension");
        waitFor(() -> active.getPreferenceCount() != 0);
        return list;
    }

    /** The dialog fragment shown under the tag, or null. */
    public static DialogFragment dialog(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
