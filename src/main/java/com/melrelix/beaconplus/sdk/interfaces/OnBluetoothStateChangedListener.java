/*
 * Called with the adapter's new BluetoothState each time that state changes.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.BluetoothState;

public interface OnBluetoothStateChangedListener {
    void onStateChanged(BluetoothState state);
}
