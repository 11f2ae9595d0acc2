/*
 * Posted for each state change of a current connection. When status is not GATT_SUCCESS or
 * newState is STATE_DISCONNECTED, the device has already been dropped and its gatt is closed right
 * after the post.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

public class ConnectionStateChangedEvent {
    private final BluetoothGatt gatt;
    private final int status;
    private final int newState;

    public ConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }

    public int getNewState() {
        return newState;
    }
}
