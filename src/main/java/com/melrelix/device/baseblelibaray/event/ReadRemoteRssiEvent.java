package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;

/**
 * Carries only the gatt, without the rssi value or status.
 */
public class ReadRemoteRssiEvent {
    private final BluetoothGatt gatt;

    public ReadRemoteRssiEvent(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
}
