package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothGattCallback;

/**
 * Receives the GATT events of the devices that BaseBleManager connects.
 */
public abstract class BleGattCallback extends BluetoothGattCallback {
}
