package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Fragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseActivity;

/**
 * The debug menu: hosts DebugFragment, and each fragment that it shows on the back stack.
 */
public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // After a recreation the fragment manager restores the fragments itself; adding one here
        // again would stack a second DebugFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new DebugFragment())
                    .commit();
        }
    }

    /**
     * Shows a fragment in place of the current one; back returns to the current one.
     *
     * @param fragment the fragment to show
     */
    public void showFragment(Fragment fragment) {
        // addToBackStack makes back undo this replace and show the previous fragment again.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
