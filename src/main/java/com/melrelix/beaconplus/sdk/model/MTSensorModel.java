package com.melrelix.beaconplus.sdk.model;

/**
 * Result of a sensor operation; the subclasses carry the values read.
 */
public class MTSensorModel {
    private boolean success;

    /**
     * The base flag for every sensor result.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
