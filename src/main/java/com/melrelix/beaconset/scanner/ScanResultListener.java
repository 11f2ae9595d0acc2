/*
 * Callback for one found BLE device, with its RSSI and raw advertisement bytes.
 */
package com.melrelix.beaconset.scanner;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
