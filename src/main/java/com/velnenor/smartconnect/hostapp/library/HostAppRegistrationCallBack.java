/*
 * Callback that reports the result of host app registration; HostAppCore implements it and passes
 * itself to registerHostApp.
 */
package com.velnenor.smartconnect.hostapp.library;

/**
 * @see com.velnenor.smartconnect.hostapp.library.utils.SmartConnectUtils#registerHostApp(android.content.Context, com.velnenor.smartconnect.hostapp.library.config.HostAppConfig, com.velnenor.smartconnect.hostapp.library.config.DeviceConfig, int, HostAppRegistrationCallBack)
 */
public interface HostAppRegistrationCallBack {
    /**
     * HostAppCore calls this with true itself when registration exists and needs no update.
     */
    void onHostAppRegistration(boolean registeredSuccessfully);
}
