/*
 * Carries a notification or indication of a current connection to EventBus subscribers. It holds
 * the characteristic object itself rather than a copy of its value, and it advances no operation
 * queue.
 */
package com.melrelix.device.baseblelibaray.event;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    public CharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
