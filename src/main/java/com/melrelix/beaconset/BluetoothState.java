/*
 * Whether Bluetooth is unsupported, powered on, or powered off.
 */
package com.melrelix.beaconset;

public enum BluetoothState {
    BluetoothStateNotSupported, BluetoothStatePowerOn, BluetoothStatePowerOff
}
