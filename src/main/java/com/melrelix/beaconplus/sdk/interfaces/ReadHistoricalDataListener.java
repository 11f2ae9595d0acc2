package com.melrelix.beaconplus.sdk.interfaces;

/**
 * The stored sensor rows, one onResult each, then null once the history has been sent.
 */
public interface ReadHistoricalDataListener extends MTSensorOperateCallback {
}
