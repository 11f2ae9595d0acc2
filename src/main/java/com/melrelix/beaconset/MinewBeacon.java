/*
 * Holds one beacon's scan data and derives distance from RSSI each time setRssi is called.
 * importJSON copies selected fields from Gson-parsed text into this instance, and exportJSON
 * serializes every field with Gson.
 */
package com.melrelix.beaconset;

import com.google.gson.Gson;

public class MinewBeacon {
    private String macAddress;
    private boolean connectable;
    private String uuid;
    private String major;
    private String minor;
    private String name;
    private String txpower;
    private String deviceId;
    private int rssi;

    /**
     * Derived by setRssi; importJSON also sets it directly from the JSON.
     */
    private float distance;
    private String serviceData;
    private long addTime;
    private int battery;
    private boolean inRange;

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * set rssi
     *
     * @param rssi rssi
     */
    public void setRssi(int rssi) {
        // Each RSSI update recomputes distance, so the two stay in step unless distance is set on
        // its own.
        this.rssi = rssi;
        double mDistance = calculateAccuracy(rssi);
        setDistance((float) mDistance);
    }

    /**
     * 计算距离
     *
     * @param rssi rssi
     * @return Distance
     */
    private double calculateAccuracy(int rssi) {
        // Examples: rssi 0 gives -1.0; rssi -44 gives ratio 0.8 and 0.8^10 ≈ 0.107, stored as
        // 0.11; rssi -55 gives ratio 1.0, so 0.89976 + 0.111 = 1.01076, stored as 1.01.
        int iRssi = rssi;
        if (iRssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }

        double ratio = iRssi * 1.0 / -55;
        double result;
        if (ratio < 1.0) {
            result = Math.pow(ratio, 10);
        } else {
            result = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }

        return changeTwoDecimal_f((double) (result));
    }

    /**
     * 4舍5入保留2位小数点
     *
     * @param d d
     * @return double
     */
    private double changeTwoDecimal_f(double d) {
        String result = "";
        // Multiplying by 100, rounding and dividing keeps two decimals: 1.01076 becomes 101, then
        // 1.01.
        d = (double) Math.round(d * 100) / 100;

        result += d;
        int d_index = result.indexOf('.');
        if (d_index < 0) {
            result += '.';
            d_index = result.length() - 1;
        }
        // Pads the text to two decimals ("1.0" becomes "1.00"); parsing back gives the same double
        // as before the padding.
        while (result.length() <= d_index + 2) {
            result += '0';
        }
        return Double.parseDouble(result);
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        // A missing major reads as "0", which importJSON also copies in through this getter.
        return major == null ? "0" : major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor == null ? "0" : minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTxpower() {
        return txpower;
    }

    public void setTxpower(String txpower) {
        this.txpower = txpower;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    //******* JSON 转 Object*******

    public void importJSON(String json) {
        Gson gson = new Gson();
        // Copies the fields one by one, leaving serviceData and addTime unchanged; rssi is
        // assigned directly, so distance comes from the JSON rather than from setRssi.
        MinewBeacon minewBeaconFrom = gson.fromJson(json, getClass());
        uuid = minewBeaconFrom.getUuid();
        major = minewBeaconFrom.getMajor();
        minor = minewBeaconFrom.getMinor();
        name = minewBeaconFrom.getName();
        txpower = minewBeaconFrom.getTxpower();
        deviceId = minewBeaconFrom.getDeviceId();

        rssi = minewBeaconFrom.getRssi();
        distance = minewBeaconFrom.getDistance();
        battery = minewBeaconFrom.getBattery();
        inRange = minewBeaconFrom.isInRange();
        connectable = minewBeaconFrom.isConnectable();
        macAddress = minewBeaconFrom.getMacAddress();
    }

    //*********Object 转 JSON*********
    public String exportJSON() {
        Gson gson = new Gson();
        // Serializes every field, including serviceData and addTime, which importJSON does not
        // read back.
        String json = gson.toJson(this);
        return json;
    }
}
