/*
 * Applies a dialog theme to each activity that extends it, and locks phones to portrait, before
 * the framework's onCreate runs.
 */
package com.velnenor.smartconnect.hostapp.ellis.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

public class BaseDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Utils.isThemeSwitchNeeded()) {
            setTheme(R.style.NonSonyThemeDialogHolo);
        } else {
            setTheme(R.style.SonyThemeDialog);
        }

        if (!getResources().getBoolean(R.bool.tablet)) {
            // Lock screen orientation to portrait for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Called last so the chosen theme and orientation are in place before the base Activity
        // sets up its window.
        super.onCreate(savedInstanceState);
    }
}
