package com.melrelix.beaconplus.sdk.interfaces;

/**
 * No methods, so implementing it requires nothing.
 */
public interface ReadHistoricalDataListener {
}
