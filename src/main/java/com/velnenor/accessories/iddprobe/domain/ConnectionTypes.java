/*
 * Labels for Bluetooth connection types; toString yields the label, so BTCLASSIC is reported as
 * BT.
 */
package com.velnenor.accessories.iddprobe.domain;

/**
 * Enums to keep Connection Types values
 */
public enum ConnectionTypes {
    BTCLASSIC("BT"),
    BTLE("BTLE");

    private final String state;

    ConnectionTypes(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
