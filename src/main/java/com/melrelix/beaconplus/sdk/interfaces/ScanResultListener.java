/*
 * One scan hit: the device, its RSSI and the raw advertisement bytes.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
