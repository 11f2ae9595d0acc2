/*
 * Declares each device type's display name, MAC prefix and connection delay.
 */
package com.lorvolia.smart.ble.domain.helpers

interface BLEDeviceContract {

    fun visibleName(): String

    fun macAddressPrefix(): String

    fun maxConnectionDelay(): Long

}
