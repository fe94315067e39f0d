/*
 * Fixed labels for accessory connection states; toString returns the label, which Probes passes
 * into connection status events.
 */
package com.velnenor.accessories.iddprobe.domain;

/**
 * Enum to keep connection state values
 */
public enum ConnectionStates {
    STATE_CONNECTED("Connected"),
    STATE_DISCONNECTED("Disconnected"),
    DISCONNECTED_USER("Disconnected_user");

    private final String state;

    ConnectionStates(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
