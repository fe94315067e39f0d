/*
 * Shows a non-cancelable prompt explaining that notification access is needed, with two ways out.
 * Continue opens the system notification listener settings screen so the user can grant access.
 * Cancel turns the notification feature off and makes the host activity refresh its options menu
 * and headers. The host must be a MainPreferences, since the Cancel handler casts mActivity to it.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;

public class NotificationAccessDialog extends DialogFragment {

    public static final String TAG = NotificationAccessDialog.class.getSimpleName();

    private static final String NOTIFICATION_LISTENER_SETTINGS =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private Activity mActivity;

    public static NotificationAccessDialog newInstance() {
        NotificationAccessDialog dialog = new NotificationAccessDialog();
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       return new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.notifications_access_required_dialog_title))
                .setMessage(getString(R.string.notifications_access_required_dialog_text,
                        getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.continue_button),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent intent = new Intent(NOTIFICATION_LISTENER_SETTINGS);
                        // Started from the activity, so the user returns to it on leaving
                        // settings; the dialog does not itself check whether access was then
                        // granted.
                        mActivity.startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stores notifications as off because the user declined to grant access.
                        NotificationsUtils.enableNotification(false, mActivity);
                        ((MainPreferences)mActivity).invalidateOptionsMenu();
                        ((MainPreferences)mActivity).invalidateHeaders();
                    }
                }).create();
    }
}
