/*
 * Receives connection outcome events from a manager; the device argument may be null.
 */
package com.lorvolia.smart.ble.domain.helpers

import com.lorvolia.smart.ble.domain.models.BLEDevice

interface BLEConnectionCallbacks {
    fun onDeviceConnected(bleDevice: BLEDevice?)
    fun onDeviceDisconnected(bleDevice: BLEDevice?)
    fun onDeviceConnectionFailure(bleDevice: BLEDevice?)
}
