package com.velnenor.smartconnect.hostapp.library.control;

import android.content.Context;
import android.content.Intent;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.extensions.ExtensionManager;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Singleton that passes start and stop requests from extensions to the host's ControlCallback and
 * sends control intents to the active extension. Call init before registerIntentReceivers.
 */
public class ControlManager {

	/**
	 * Values carried in the "error_code" extra of the ERROR intent built by sendErrorIntent.
	 */
	public static final int ERROR_CODE_NOT_CONNECTED = 0X01;
	public static final int ERROR_CODE_HOST_BUSY = 0X02;

	/**
	 * Access to the singleton object of this class.
	 */
	private static ControlManager sInstance = new ControlManager();

	private ControlCallback mCallback = null;

	private boolean mInitialized = false;

	private Context mContext = null;

	private ExtensionManager mExtensionManager = null;

	private StartRequestIntentReceiver mStartIntentReceiver = null;
	private StopRequestIntentReceiver mStopIntentReceiver = null;

	/**
	 * Private constructor, use getInstance() instead.
	 */
	private ControlManager() {
	}

	/**
	 * Get the singleton object of this class.
	 *
	 * @return the singleton ControlManager object.
	 */
	public static ControlManager getInstance() {
		return sInstance;
	}

	/**
	 * Initializes the control manager.
	 *
	 * For the register method to work the init method must be called beforehand.
	 *
	 * @param extensionManager Instance of ExtensionManager.
	 * @param callback Callback instance.
	 */
	public void init(final ExtensionManager extensionManager, final ControlCallback callback) {
		// Both arguments are checked before any field is set, so a call that throws leaves the
		// manager uninitialized.
		if (extensionManager == null) {
			throw new IllegalArgumentException("extensionManager is not allowed to be null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("control callback is not allowed to be null");
		}
		mExtensionManager = extensionManager;
		mCallback = callback;
		mInitialized = true;
	}

	/**
	 * Returns true if initialized
	 *
	 * @return true if initialized.
	 */
	private boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Register the receivers for start and stop request intents.
	 *
	 * @param context
	 *            A context.
	 */
	public void registerIntentReceivers(final Context context) {
		if (!isInitialized()) {
			throw new IllegalStateException("init method has not been called");
		}
		if (context == null) {
			throw new IllegalArgumentException("context is not allowed to be null");
		}
		// Kept so that unregisterIntentReceivers unregisters both receivers from the same context
		// they were registered with.
		mContext = context;

		mStartIntentReceiver = new StartRequestIntentReceiver(mExtensionManager, this);
		mStartIntentReceiver.register(mContext);
		mStopIntentReceiver = new StopRequestIntentReceiver(mExtensionManager, this);
		mStopIntentReceiver.register(mContext);
	}

	/**
	 * Unregister the intent receivers previously registered using the
	 * registerIntentReceivers method.
	 */
	public void unregisterIntentReceivers() {
		if (!isInitialized()) {
			throw new IllegalStateException("init method has not been called");
		}
		// Requires registerIntentReceivers to have run first. Calling init alone leaves mContext
		// and both receivers null.
		mContext.unregisterReceiver(mStartIntentReceiver);
		mContext.unregisterReceiver(mStopIntentReceiver);
	}

	/**
	 * Helper method for sending start intent.
	 */
	public void sendStartIntent() {
		// Like the other send helpers, this reaches only the active extension. If none is set,
		// ExtensionManager logs and drops the intent.
		Intent controlIntent = new Intent("com.sonyericsson.extras.aef.control.START");
		mExtensionManager.sendToActiveExtension(controlIntent);
	}
	
	public void sendResumeIntent() {
		Intent controlIntent = new Intent("com.sonyericsson.extras.aef.control.RESUME");
		mExtensionManager.sendToActiveExtension(controlIntent);
	}

	public void sendPauseIntent() {
		Intent controlIntent = new Intent("com.sonyericsson.extras.aef.control.PAUSE");
		mExtensionManager.sendToActiveExtension(controlIntent);
	}

	/**
	 * Helper method for sending stop intent.
	 */
	public void sendStopIntent() {
		Intent controlIntent = new Intent("com.sonyericsson.extras.aef.control.STOP");
		mExtensionManager.sendToActiveExtension(controlIntent);
	}

	/**
	 * Helper method for sending a tap event to the active extension.
	 *
	 * @param tapAction The tap action to send
	 */
	public void sendTapIntent(int tapAction) {
		Intent tapEvent = new Intent("com.sonyericsson.extras.aef.control.TAP_EVENT");
		tapEvent.putExtra("tap_action", tapAction);
		// Wall-clock milliseconds taken when the event is sent, not when the tap happened.
		tapEvent.putExtra("timestamp", System.currentTimeMillis());
		mExtensionManager.sendToActiveExtension(tapEvent);
	}

	public void sendErrorIntent(Extension extension, int errorCode) {
		Intent errorEvent = new Intent("com.sonyericsson.extras.aef.control.ERROR");
		errorEvent.putExtra("error_code", errorCode);
		// Goes straight to the given extension rather than the active one, so a rejected requester
		// still hears back while another extension holds control.
		mExtensionManager.sendToExtension(extension, errorEvent);
	}

	/**
	 * Called when an extension wants to become the active one and try to start
	 * control. The selected extension will be sent as a parameter.
	 *
	 * Check the activeExtension in ExtensionManager to find out the currently
	 * active extension if any.
	 */
	protected void onStartRequest(Extension extension) {
		// Only one extension controls at a time. A start request while one is active is answered
		// with HOST_BUSY, and the callback never sees it.
		if (mExtensionManager.getActiveExtension() != null) {
			HostAppLog.d("Wrong state for starting control, %s is already running, ignoring request.",
					mExtensionManager.getActiveExtension().mPackageName);
			sendErrorIntent(extension, ERROR_CODE_HOST_BUSY);
		} else {
			// The callback decides whether to start. The active extension is not set here.
			mCallback.onStartRequest(extension);
		}
	}

	/**
	 * Called when the active extension wants to stop control. The selected
	 * extension will be sent as a parameter.
	 *
	 * Check the activeExtension in ExtensionManager to find out the currently
	 * active extension if any.
	 */
	protected void onStopRequest(Extension extension) {
		// A stop request from an extension that is not controlling is answered with an error and
		// never reaches the callback.
		if (!mExtensionManager.isControlling(extension)) {
			HostAppLog.d("Cannot stop %s since not running, ignoring request.", extension.mPackageName);
			sendErrorIntent(extension, ERROR_CODE_HOST_BUSY);
		} else {
			mCallback.onStopRequest(extension);
		}
	}
}
