package com.velnenor.smartconnect.hostapp.library.extensions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.smartconnect.hostapp.library.Manifest;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Base class for intent receivers used in extension API.
 */
public abstract class ExtensionIntentReceiver extends BroadcastReceiver {

    private final ExtensionManager mExtensionManager;

    protected ExtensionIntentReceiver(ExtensionManager extensionManager) {
        mExtensionManager = extensionManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sender names itself in this extra. That name is the only link used to match the
        // broadcast to a known Extension.
        String packageName = intent.getStringExtra("aea_package_name");
        // Only intents explicitly addressed to this app's package are handled. Others, including
        // those with no package set, are dropped without logging.
        if (context.getPackageName().equals(intent.getPackage())) {
            if (packageName == null) {
                HostAppLog.d("Received extensions intent without packageName, ignoring.");
                return;
            }
            HostAppLog.d("Received %s from extensions %s.", intent.getAction(), packageName);
            // Packages unknown to the manager are dropped, so subclasses only ever see known
            // extensions.
            Extension extension = mExtensionManager.getExtension(packageName);
            if (extension == null) {
                HostAppLog.d("Unknown extensions, ignoring.");
                return;
            }
            onReceive(extension, intent);
        }
    }

    /**
     * Register the receiver to listen to intents from senders that hold the host app permission.
     *
     * @param context The context to use when registering the receiver
     */
    public void register(Context context) {
        // Only senders holding HOSTAPP_PERMISSION can deliver. With a null scheduler handler,
        // onReceive runs on the main thread.
        context.registerReceiver(this, getIntentFilter(), Manifest.permission.HOSTAPP_PERMISSION,
                null);
    }

    /**
     * Get the intent filter for intents to listen to.
     *
     * @return the intent filter used when registering
     */
    public abstract IntentFilter getIntentFilter();

    /**
     * Called when a broadcast was received from an extension known to the
     * extension manager.
     *
     * @param extension The Extension that send the intent
     * @param intent The intent that was received
     */
    public abstract void onReceive(Extension extension, Intent intent);
}
