/*
 * Holds one beacon's settings as plain values. The eight text fields are public and are assigned
 * directly. The other twelve values are private, are set one at a time through setters, and in
 * this class are read back only through toString.
 */
package com.melrelix.beaconset;

/**
 * The settings of a connected beacon as read from it: the Device Information strings, battery and the
 * beacon's own values.
 */
public class MinewBeaconSetting {
    public String manufacture;
    public String model;
    public String SN;
    public String hardware;
    public String firmware;
    public String software;
    public String systemId;
    public String certData;
    /**
     * Until its setter runs, each int stays 0, each string stays null and connected stays false,
     * and toString shows them that way.
     */
    private int battery;
    private String macAddress;
    private String uuid;
    private int major;
    private int minor;
    private int calibratedTxPower;
    private int txPower;
    private int broadcastInterval;
    private String deviceId;
    private String name;
    private int mode;
    private boolean connected;

    /**
     * Each setter stores the value as given, with no range or null check.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setCalibratedTxPower(int calibratedTxPower) {
        this.calibratedTxPower = calibratedTxPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setBroadcastInterval(int broadcastInterval) {
        this.broadcastInterval = broadcastInterval;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        // Lists every field, public and private, in declaration order. An unset string appears as
        // the text null, and an unset int as 0.
        return "MinewBeaconSetting{manufacture=" + manufacture + ", model=" + model + ", SN=" + SN
                + ", hardware=" + hardware + ", firmware=" + firmware + ", software=" + software
                + ", systemId=" + systemId + ", certData=" + certData + ", battery=" + battery
                + ", macAddress=" + macAddress + ", uuid=" + uuid + ", major=" + major + ", minor=" + minor
                + ", calibratedTxPower=" + calibratedTxPower + ", txPower=" + txPower
                + ", broadcastInterval=" + broadcastInterval + ", deviceId=" + deviceId + ", name=" + name
                + ", mode=" + mode + ", connected=" + connected + "}";
    }
}
