/*
 * Labels for firmware update outcomes; toString returns the label that Probes sends as the update
 * result.
 */
package com.velnenor.accessories.iddprobe.domain;

/**
 * Enum for holding FOTA parameters.
 */
public enum FotaStates {
    OTA_DONE("Done"),
    OTA_INVALID_CRC("Invalid_CRC"),
    OTA_BAD_FLASH("Bad_flash"),
    OTA_BATTERY_LOW("Battery_low"),
    /**
     * Reported as Unknown, not as its constant name.
     */
    OTA_NOT_AVAILABLE("Unknown");

    private final String state;

    FotaStates(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
