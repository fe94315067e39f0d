/*
 * Hosts the firmware update dialogs and picks which one to show from the state kept by
 * FirmwareDialogManager. onCreate picks a first dialog from the launching intent's action. Between
 * onStart and onStop the activity is a registered listener, and it moves each state or progress
 * callback onto the UI thread before passing it to handleDialogState or updateProgressDialog.
 * onResume replays the state read in onStart, which covers changes made while the activity was
 * stopped. One dialog fragment at a time is tracked in mDialogFragment. Most show methods dismiss
 * it before creating the next one, and its tag is saved so a recreated activity can find it again.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.ellis.EllisAppCore;
import com.velnenor.smartconnect.hostapp.ellis.thread.ThreadManager;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseDialogActivity;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

public class FirmwareDialogActivity extends BaseDialogActivity implements
        FirmwareDialogStateListener {

    /**
     * This launching action shows either the update offer or the up-to-date message, depending on
     * Utils.isHostAppFirmwareNewer.
     */
    public static final String ACTION_UPDATE_FIRMWARE = "action.update_firmware";

    /**
     * This launching action opens the progress dialog directly.
     */
    public static final String ACTION_UPDATE_FIRMWARE_PROGRESS =
            "action.update_firmware_progress";

    public static final String ACTION_UPDATE_LOW_BATTERY = "action.update_low_battery";

    public static final String ACTION_SHOW_UPDATE_FIRMWARE = "action.show_update_firmware";

    /**
     * Bundle key for the tag of the tracked dialog fragment, used to find that fragment after
     * recreation.
     */
    private static final String DIALOG_TAG_KEY = "dialog_tag";

    /**
     * Bundle key that carries mStartedBackup across recreation.
     */
    private static final String STARTED_BACKUP_KEY = "started_backup";

    private EllisAppCore mAppCore;

    private FirmwareDialogManager mFirmwareDialogManager;

    private FirmwareDialogFragment mDialogFragment;

    private ThreadManager mThreadManager;

    /**
     * Local copy of the manager's state. It is refreshed in onStart and on each state callback,
     * and read by handleDialogState.
     */
    private int mDialogState = FirmwareDialogState.NO_UPDATE;

    /**
     * Last progress value received. FIRMWARE_UPDATING hands it to the progress dialog, which
     * accepts only 0 to 100.
     */
    private int mProgress = 0;

    /**
     * Becomes true once this activity, or the saved instance it was recreated from, has sent the
     * backup command.
     */
    private boolean mStartedBackup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppCore = (EllisAppCore)getApplication();
        mFirmwareDialogManager = FirmwareDialogManager.getInstance();
        if (null == getIntent()) {
            finish();
        }
        String action = getIntent().getAction();
        if (TextUtils.isEmpty(action)) {
            finish();
        }
        // Any other action, including ACTION_UPDATE_LOW_BATTERY and ACTION_SHOW_UPDATE_FIRMWARE,
        // shows no dialog here. The dialog then comes from handleDialogState() in onResume. A
        // recreated activity tracks the dialog that the fragment manager restored instead.
        if (null != savedInstanceState) {
            // The fragment manager restores the dialog fragment itself; only the reference to it
            // is rebuilt here, from the saved tag.
            mDialogFragment = (FirmwareDialogFragment) getFragmentManager().findFragmentByTag(
                    savedInstanceState.getString(DIALOG_TAG_KEY));
            mStartedBackup = savedInstanceState.getBoolean(STARTED_BACKUP_KEY);
        } else if (ACTION_UPDATE_FIRMWARE.equals(action)) {
            if (Utils.isHostAppFirmwareNewer(this)) {
                showUpdateAvailableDialog();
            } else {
                showUpToDateDialog();
            }
        } else if (ACTION_UPDATE_FIRMWARE_PROGRESS.equals(action)) {
            showProgressDialog();
        }
        // Only handleDialogState uses mThreadManager, and that runs in onResume, after this
        // assignment.
        mThreadManager = ThreadManager.getInstance(this);
    }

    private void showUpdateAvailableDialog() {
        mDialogFragment = FirmwareUpdateAvailableDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                "FirmwareUpdateAvailableDialog");
    }

    private void showUpToDateDialog() {
        mDialogFragment = FirmwareNoUpdateDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                FirmwareNoUpdateDialog.TAG);
    }

    private void showProgressDialog() {
        // An existing progress dialog is kept, so repeated calls, such as one per state change, do
        // not stack new dialogs or reset its bar.
        if (!(mDialogFragment instanceof FirmwareProgressDialog)) {
            dismissDialog();
            mDialogFragment = FirmwareProgressDialog.newInstance();
            Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                    FirmwareProgressDialog.TAG);
        }
    }

    private void showLowBatteryDialog() {
        dismissDialog();
        mDialogFragment = FirmwareLowBatteryDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                "FirmwareLowBatteryDialog");
    }

    private void showUpdateFailedDialog() {
        dismissDialog();
        mDialogFragment = FirmwareUpdateFailedDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                "FirmwareUpdateFailedDialog");
    }

    private void showUpdateCompleteDialog() {
        dismissDialog();
        mDialogFragment = FirmwareUpdateCompleteDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                "FirmwareUpdateCompleteDialog");
    }

    private void dismissDialog() {
        if (null != mDialogFragment) {
            // dismissAllowingStateLoss lets this run even after onSaveInstanceState without
            // throwing.
            mDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * If another dialog is showing, the progress dialog is created first and then given the value.
     * FirmwareProgressDialog drops values that arrive before its views exist.
     */
    private void updateProgressDialog(int progress) {
        if (!(mDialogFragment instanceof FirmwareProgressDialog)) {

            showProgressDialog();
        }
        HostAppLog.d("Progress %d", progress);
        ((FirmwareProgressDialog)mDialogFragment).setProgress(progress);
    }

    private void showBackupFailedDialog() {
        dismissDialog();
        mDialogFragment = FirmwareBackupFailedDialog.newInstance();
        Utils.showDialogFragment(getFragmentManager(), mDialogFragment,
                FirmwareBackupFailedDialog.TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mDialogFragment) {
            // Only the tag is stored here; the fragment's own state is saved by the fragment
            // manager.
            outState.putString(DIALOG_TAG_KEY, mDialogFragment.getTag());
        }
        outState.putBoolean(STARTED_BACKUP_KEY, mStartedBackup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the removal in onStop, so callbacks reach this activity only
        // while it is started.
        mFirmwareDialogManager.registerDialogStateListener(this);
        // Reading the state here picks up any change made while the activity was stopped and not
        // listening.
        mDialogState = mFirmwareDialogManager.getDialogState();
        mProgress = mFirmwareDialogManager.getDialogProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HostAppLog.d("Dialog State: %d", mDialogState);
        // This runs on every resume, so a state such as FIRMWARE_UPDATE_FAILED runs its show
        // method again; that method dismisses the tracked dialog first.
        handleDialogState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFirmwareDialogManager.unregisterDialogStateListener(this);
    }

    @Override
    public void onFirmwareDialogStateChange(final int newState) {
        // Callbacks arrive on whatever thread called setDialogState, but fragment and view work
        // needs the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialogState = newState;
                HostAppLog.d("HandleDialogStateChange: new dialog state = %d", mDialogState);
                handleDialogState();
            }
        });
    }

    @Override
    public void onFirmwareDialogProgressChange(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress = progress;
                updateProgressDialog(progress);
            }
        });
    }

    /**
     * Maps the current state to a dialog. Example: state 4 (FIRMWARE_UPDATE_FAILED) dismisses the
     * tracked dialog and shows FirmwareUpdateFailedDialog. NO_UPDATE, RESET_DFU and WATCH_DOG_DFU
     * have no case here and reach the default log line.
     */
    private void handleDialogState() {
        switch (mDialogState) {
            case FirmwareDialogState.LIFELOG_BACKUP:
            {
                // A disconnected device or a battery below 10% moves to another state instead of
                // starting the backup. The listener then calls back into this switch.
                if (!mAppCore.isConnected()) {
                    mFirmwareDialogManager.setDialogState(FirmwareDialogState.FIRMWARE_UPDATE_FAILED);
                } else if (mAppCore.getBatteryLevel() < 10) {
                    // A battery level of 9 lands here and shows FirmwareLowBatteryDialog on the
                    // next pass; a level of exactly 10 goes on to the backup.
                    mFirmwareDialogManager.setDialogState(FirmwareDialogState.LOW_BATTERY);
                } else {
                    // mStartedBackup stops onResume from sending the backup command twice. It
                    // is kept in the saved state, so a recreated activity does not send it
                    // again.
                    if (mStartedBackup) {
                        showProgressDialog();
                    } else {
                        Intent intent = new Intent("action.back_lifelog_data");
                        mThreadManager.sendClientCommand(intent);
                        showProgressDialog();
                        mStartedBackup = true;
                    }
                }
            }
                break;

            case FirmwareDialogState.LIFELOG_BACKUP_COMPLETE:
                // After the backup completes, the progress dialog stays up, because
                // showProgressDialog leaves an existing one in place.
                showProgressDialog();
                break;

            case FirmwareDialogState.FIRMWARE_UPDATING:
                // This uses the progress read in onStart or received last, so a resumed activity
                // shows the latest value rather than zero.
                updateProgressDialog(mProgress);
                break;

            case FirmwareDialogState.FIRMWARE_UPDATE_FAILED:
                showUpdateFailedDialog();
                break;

            case FirmwareDialogState.LIFELOG_BACKUP_FAILED:
                showBackupFailedDialog();
                break;

            case FirmwareDialogState.LOW_BATTERY:
                showLowBatteryDialog();
                break;

            case FirmwareDialogState.FIRMWARE_UPDATE_COMPLETE:
                showUpdateCompleteDialog();
                break;

            default:
                HostAppLog
                        .d("FirmwareDialogActivity.handleDialogState: Ignoring unknown dialog state %d",
                                mDialogState);
                break;
        }
    }
}
