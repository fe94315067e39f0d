package com.velnenor.smartconnect.hostapp.ellis.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

/**
 * In this class, activity theme is decided and screen orientation is set
 * so subclasses do not have to take care of it.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Initializes the theme(Holo/SenImplus) and screen orientation.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only non-Sony devices get a theme switch; otherwise the manifest theme stays.
        if (Utils.isThemeSwitchNeeded()) {
            setTheme(R.style.NonSonyTheme);
        }
        if (!getResources().getBoolean(R.bool.tablet)) {
            // Lock screen orientation to portrait for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme and orientation must be set before super.onCreate so the window is built with
        // them; setting them later would not restyle views already inflated.
        super.onCreate(savedInstanceState);
    }
}
