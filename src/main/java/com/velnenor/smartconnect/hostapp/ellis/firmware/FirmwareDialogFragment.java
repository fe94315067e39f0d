/*
 * Base class for the firmware dialogs. It holds the attached activity for subclasses between
 * onAttach and onDetach, and hands them the shared FirmwareDialogManager. Both show overloads
 * swallow IllegalStateException, so a dialog shown at a bad moment is skipped instead of crashing.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public abstract class FirmwareDialogFragment extends DialogFragment {

    /**
     * Null before onAttach and after onDetach, so subclasses must only use it while attached.
     */
    protected Activity mActivity;

    protected FirmwareDialogManager mFirmwareDialogManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Stays -1 if super.show throws; otherwise it holds the value that super.show returns.
        int ret = -1;
        try {
            ret = super.show(transaction, tag);
        } catch (IllegalStateException e) {
            // Do nothing
        }
        return ret;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // Do nothing
        }
    }
}
