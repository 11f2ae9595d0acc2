/*
 * Holds string constants: one preferences file name and four key names for a registered BLE
 * device's stored details.
 */
package com.lorvolia.smart.ble.app

object BLEConsts {

    const val APP_PREFS = "covid19_ble.prefs"
    const val PREFS_BLE_DEVICE_REGISTERED_DATE = "BLEDeviceRegisteredDate"
    const val PREFS_DEVICE_MAC = "MacAddress"
    const val PREFS_IS_BLE_DEVICE_REGISTERED = "IsBLEDeviceRegistered"
    const val PREFS_DEVICE_MODEL = "DeviceModel"

}
