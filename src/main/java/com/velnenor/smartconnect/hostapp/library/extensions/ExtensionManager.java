package com.velnenor.smartconnect.hostapp.library.extensions;

import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Holds the single active extension and builds every outgoing intent. Subclasses supply the
 * context, the extension lookup and the control state.
 */
public abstract class ExtensionManager {

	private Extension mActiveExtension;


    /**
     * Send an intent to the active extension if any.
     *
     * @param intent The intent to send
     */
    public void sendToActiveExtension(Intent intent) {
        if (mActiveExtension == null) {
            HostAppLog.d("No active extension set, ignoring intent %s", intent.getAction());
        } else {
            sendToExtension(mActiveExtension, intent);
        }
    }

    /**
     * Set required flags and extras for the intent before sending it.
     *
     * Adds the caller's package name as an extra to the intent and the extension key.
     * Sets the include stopped packages flag. Sets the intent package as well as sends it.
     *
     * @param extension The extension to send to
     * @param intent The intent to send
     */
    public void sendToExtension(Extension extension, Intent intent) {
        // The explicit package limits delivery to the target extension's app.
        intent.setPackage(extension.mPackageName);
        // Set identifier for the extension that the message is intended for.
        intent.putExtra("aha_package_name", this.getContext()
                .getPackageName());
        // Every outgoing intent carries the target extension's key alongside the host package
        // name.
        intent.putExtra("extension_key", extension.mKey);
        // Lets the broadcast reach extensions whose app is in the stopped state. setFlags replaces
        // any flags the caller had already set.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        HostAppLog.d("Sending %s to extension %s", intent.getAction(), extension.mPackageName);
        this.getContext().sendBroadcast(intent);
    }

	/**
	 * Return the active extension
	 *
	 * @return the active extension, or null if none is set
	 */
	public Extension getActiveExtension() {
		return mActiveExtension;
	}

    /**
     * Set the active extension.
     *
     * @param extension the Extension to activate
     */
	public void setActiveExtension(Extension extension) {
	    // Passing null clears control, and later sendToActiveExtension calls are dropped. No check
	    // against isControlling is made.
	    mActiveExtension = extension;
	}

	public abstract Context getContext();

	public abstract Extension getExtension(String packageName);

	public abstract boolean isControlling(Extension extension);

	public abstract void sendControlErrorIntent(Extension extension, int errorCode);

	public abstract void sendSensorErrorIntent(Extension extension, int errorCode);
}
