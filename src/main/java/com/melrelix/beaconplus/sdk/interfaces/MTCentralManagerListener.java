/*
 * Receives the peripherals found by scanning, as a list of MTPeripheral.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
