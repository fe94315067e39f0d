package com.velnenor.smartconnect.hostapp.library.utils;

/**
 * Primitive callback interface for use with {@link HostAppLog}.
 */
public interface OnShareLogCompleteListener {

    /**
     * Invoked when the shared log has been saved to SD and can be viewable.
     */
    void onLogShareComplete();
}
