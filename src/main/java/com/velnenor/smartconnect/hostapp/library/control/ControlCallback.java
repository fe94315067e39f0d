package com.velnenor.smartconnect.hostapp.library.control;

import com.velnenor.smartconnect.hostapp.library.extensions.Extension;

/**
 * Interface for callback handling in ControlManager.  
 */
public interface ControlCallback {

    /**
     * Extension has requested to start control, do not set it as
     * active extension yet, but check if you are ready to trigger
     * control.
     */
    public void onStartRequest(Extension extension);

    /**
     * Extension has requested to stop controlling, check if you should and
     * unregister selected control with setActiveExtension(extension) whenever
     * it is done.
     */
    public void onStopRequest(Extension extension);

}
