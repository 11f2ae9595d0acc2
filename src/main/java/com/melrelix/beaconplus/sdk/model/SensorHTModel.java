/*
 * One humidity and temperature result: an int date and two float readings, set through setters,
 * next to MTSensorModel's success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorHTModel extends MTSensorModel {
    private int date;
    private float temperature;
    private float humidity;

    public void setDate(int date) {
        this.date = date;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
