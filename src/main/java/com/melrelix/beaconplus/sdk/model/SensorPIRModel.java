/*
 * Result of a PIR sensor operation: an int time and a repeat-trigger flag, next to MTSensorModel's
 * success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorPIRModel extends MTSensorModel {
    private int time;
    private boolean repeatTrigger;

    public void setTime(int time) {
        this.time = time;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }
}
