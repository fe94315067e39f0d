/*
 * Shows a numeric text box and, on OK, parses the entry and passes it to setGoal() on the target
 * fragment, which must be a DebugFragment. Cancel, or an empty entry, sends nothing.
 */
package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Lets the debug menu set the band's step goal; the number entered goes to the target
 * DebugFragment.
 */
public class DebugGoalDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog uses it.
     */
    private Activity mActivity;

    public static DebugGoalDialog getInstance() {
        return new DebugGoalDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText goal = new EditText(mActivity);
        // TYPE_CLASS_NUMBER offers digits only, without sign or decimal point.
        goal.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.debug_set_goal)
                .setView(goal)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isDigitsOnly is true for empty text, hence the length check. Example:
                        // "1200" gives setGoal(1200), while digits beyond int range make parseInt
                        // throw NumberFormatException.
                        if (TextUtils.isDigitsOnly(goal.getText()) && goal.length() > 0) {
                            ((DebugFragment) getTargetFragment()).setGoal(
                                    Integer.parseInt(goal.getText().toString()));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
