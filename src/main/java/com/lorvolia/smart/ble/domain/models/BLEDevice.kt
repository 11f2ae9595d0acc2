/*
 * Holds the editable fields of one Bluetooth LE device, each with a default so a blank instance
 * can be built and filled in later.
 */
package com.lorvolia.smart.ble.domain.models

import com.lorvolia.smart.ble.domain.helpers.BLEDeviceType

class BLEDevice(
   var visibleName : String = "",
   var model: BLEDeviceType = BLEDeviceType.B6,
   var macAddress : String = "",
   var name : String = "",
   var battery : Int = 100, // 100% default battery
   var rssi : Int = 0,
   var uuid: String = "",
   var needAutoConnect : Boolean = false
) {
    /**
     * Used for logging; for example "Band of model B6, MAC = …".
     */
    override fun toString(): String {
        return "$visibleName of model ${model.name}, MAC = $macAddress"
    }
}
