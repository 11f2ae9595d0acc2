/*
 * Three Bluetooth adapter states, reported through OnBluetoothStateChangedListener.onStateChanged.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStateNotSupported, BluetoothStatePowerOn, BluetoothStatePowerOff
}
