package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware generations, oldest first; getValue grows with the firmware version.
 */
public enum Version {
    UNDEFIND, VERSIONBASE, VERSION0_9_8, VERSION0_9_9, VERSION2_0_0, VERSION2_2_60, VERSIONMAX;

    /**
     * The ordinal grows with firmware, so add new generations before VERSIONMAX.
     */
    public int getValue() {
        return ordinal();
    }
}
