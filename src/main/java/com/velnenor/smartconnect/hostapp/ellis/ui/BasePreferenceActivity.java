package com.velnenor.smartconnect.hostapp.ellis.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

/**
 * In this class, activity theme is decided and screen orientation is set
 * so subclasses do not have to take care of it.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    /**
     * Initializes the theme(Holo/SenImplus) and screen orientation.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Utils.isThemeSwitchNeeded()) {
            setTheme(R.style.NonSonyTheme);
        }
        
        // The tablet flag comes from a resource, so the lock applies only where that resource says
        // false.
        if (!getResources().getBoolean(R.bool.tablet)) {
            // Lock screen orientation to portrait for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Theme and orientation must be applied before super.onCreate builds the window and
        // preference list.
        super.onCreate(savedInstanceState);
    }
}
