/*
 * One temperature result: an int date and a float temperature, next to MTSensorModel's success
 * flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorTempModel extends MTSensorModel {
    private int date;
    private float temperature;

    public void setDate(int date) {
        this.date = date;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
