/*
 * Lifecycle steps a BLE manager exposes: initialize, service and scanning.
 */
package com.lorvolia.smart.ble.domain.helpers

interface BLEManagerCallbacks {

    fun initializeManager()
    fun startService()
    fun startScan()
    fun stopScan()
    fun stopService()

}
