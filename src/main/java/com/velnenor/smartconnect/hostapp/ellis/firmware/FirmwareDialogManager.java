/*
 * Process-wide holder of the firmware dialog state and progress, shared by the activity and its
 * dialog fragments. Each setter stores the value and then calls every registered listener at once,
 * on the caller's thread. A state write equal to the current state is dropped without notifying
 * anyone. Every progress write notifies the listeners, even when the value is unchanged.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.ArrayList;

public class FirmwareDialogManager {

    /**
     * Created lazily by getInstance and kept in this static field for the life of the process.
     */
    private static FirmwareDialogManager sInstance;

    private int mDialogState = FirmwareDialogState.NO_UPDATE;

    private int mProgress = 0;

    /**
     * Listeners are called in the order they registered. Registering the same listener twice adds
     * it twice, since ArrayList allows duplicates.
     */
    private ArrayList<FirmwareDialogStateListener> mListenerList;

    private FirmwareDialogManager() {
        mListenerList = new ArrayList<FirmwareDialogStateListener>();
    }

    public static FirmwareDialogManager getInstance() {
        if (null == sInstance) {
            sInstance = new FirmwareDialogManager();
        }
        return sInstance;
    }

    public void setDialogState(int dialogState) {
        // Example: while the state is 3 (FIRMWARE_UPDATING), calling setDialogState(3) again logs
        // nothing and calls no listener.
        if (mDialogState != dialogState) {
            HostAppLog.d("FirmwareDialogManager: New dialog state = %d", dialogState);
            mDialogState = dialogState;
            notifyStateListeners();
        }
    }

    public int getDialogState() {
        return mDialogState;
    }

    public void setDialogProgress(int progress) {
        mProgress = progress;
        notifyProgressListeners();
    }

    public int getDialogProgress() {
        return mProgress;
    }

    public void registerDialogStateListener(FirmwareDialogStateListener firmwareDialogStateListener) {
        if (null != firmwareDialogStateListener) {
            mListenerList.add(firmwareDialogStateListener);
        }
    }

    public void unregisterDialogStateListener(
            FirmwareDialogStateListener firmwareDialogStateListener) {
        if (null != firmwareDialogStateListener) {
            // remove drops one matching entry, compared with equals; a listener that was never
            // registered is ignored.
            mListenerList.remove(firmwareDialogStateListener);
        }
    }

    private void notifyStateListeners() {
        for (FirmwareDialogStateListener listener : mListenerList) {
            listener.onFirmwareDialogStateChange(mDialogState);
        }
    }

    private void notifyProgressListeners() {
        for (FirmwareDialogStateListener listener : mListenerList) {
            listener.onFirmwareDialogProgressChange(mProgress);
        }
    }
}
