package com.velnenor.smartconnect.hostapp.ellis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.ui.BaseDialogActivity;

/**
 * Tells the user that the band's battery is low; closes when the dialog is dismissed.
 */
public class LowBatteryActivity extends BaseDialogActivity {

    /**
     * Start an activity telling that the band's battery is low.
     * @param context Context used to start the activity.
     */
    public static void showLowBatteryDialog(Context context) {
        Intent intent = new Intent(context, LowBatteryActivity.class);
        // NEW_TASK lets a context that is not an activity start it; NO_HISTORY drops it from the
        // stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is the only content, so dismissing it in any way finishes the activity rather
        // than leaving it open behind. The app name fills the message's placeholder.
        new AlertDialog.Builder(this)
                .setTitle(R.string.battery_low_dialog_title)
                .setMessage(getString(R.string.battery_low_dialog_text,
                        getString(R.string.app_name)))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
