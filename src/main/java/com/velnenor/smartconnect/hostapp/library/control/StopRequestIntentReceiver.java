package com.velnenor.smartconnect.hostapp.library.control;

import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionIntentReceiver;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;

/**
 * Handles STOP_REQUEST broadcasts. The base class has already resolved the sender to a known
 * Extension, so extension is never null in onReceive.
 */
public class StopRequestIntentReceiver extends ExtensionIntentReceiver{

    private final ControlManager mControlManager;

    /**
     * Receiver of stop request intents. The intent is forwarded to
     * the provided ControlManager for handling.
     *
     * @param extensionManager The manager used to look up the sending extension
     * @param controlManager The manager which handles the received intents
     */
    protected StopRequestIntentReceiver(ExtensionManager extensionManager, ControlManager controlManager) {
        super(extensionManager);
        mControlManager = controlManager;
    }

    @Override
    public void onReceive(Extension extension, Intent intent) {
        // The intent's extras are not read. Only which extension sent it matters.
        mControlManager.onStopRequest(extension);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.STOP_REQUEST");
    }
}
