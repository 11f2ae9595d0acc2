/*
 * Enumerates the two supported device kinds, each supplying its display name, MAC address prefix
 * and maximum connection delay through BLEDeviceContract.
 */
package com.lorvolia.smart.ble.domain.helpers

enum class BLEDeviceType : BLEDeviceContract {
    B6 {
        override fun visibleName(): String = "Device A"

        override fun macAddressPrefix(): String = "AC233F63"

        override fun maxConnectionDelay(): Long = 5L
    },
    B7 {
        override fun visibleName(): String = "Device B"

        override fun macAddressPrefix(): String = "AC233FA3"

        override fun maxConnectionDelay(): Long = 10L
    }
}
