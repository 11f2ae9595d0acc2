/*
 * Holds a location flag and a battery reading as a Float.
 */
package com.lorvolia.corona.domain.models

class DevicePermissions(val location: Boolean, val battery: Float)
