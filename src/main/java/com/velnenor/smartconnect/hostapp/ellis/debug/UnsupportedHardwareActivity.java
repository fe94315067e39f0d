/*
 * Shows the unsupported-hardware dialog inside this activity. showUnsupportedHardware starts the
 * activity, and onCreate displays UnsupportedHardwareDialog under a fixed tag through
 * Utils.showDialogFragment.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.ui.BaseDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;

public class UnsupportedHardwareActivity extends BaseDialogActivity {
    
    private static final String UNSUPPORTED_HARDWARE_DIALOG = 
            "unsupported_hardware_dialog";
    
    /**
     * Start an activity displaying a dialog regarding unsupported hardware.
     * @param context Context used to start the activity.
     */
    public static void showUnsupportedHardware(Context context) {
        Intent unsupportedIntent = new Intent(context, UnsupportedHardwareActivity.class);
        // NEW_TASK lets a non-activity context start it, NO_HISTORY drops it from the back stack
        // once the user leaves, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        unsupportedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(unsupportedIntent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnsupportedHardwareDialog dialog = UnsupportedHardwareDialog.getInstance();
        Utils.showDialogFragment(getFragmentManager(), dialog, UNSUPPORTED_HARDWARE_DIALOG);
    }

}
