/*
 * Callbacks FirmwareDialogManager sends when its state or progress changes.
 */
package com.velnenor.smartconnect.hostapp.ellis.firmware;

public interface FirmwareDialogStateListener {

    void onFirmwareDialogStateChange(int newState);

    void onFirmwareDialogProgressChange(int progress);
}
