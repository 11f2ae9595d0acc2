package com.lorvolia.corona.domain.services.geofence

/**
 * A circular check-in area: centre, radius in metres, and the request id the geofence is
 * registered under (the user id).
 */
class MyGeoFence(private val requestId: String, val latitude: Double, val longitude: Double, val radius: Float) {

    /**
     * An Int radius is taken as whole metres, so 100 becomes 100.0f.
     */
    constructor(requestId: String, latitude: Double, longitude: Double, radius: Int) :
            this(requestId, latitude, longitude, radius.toFloat())

    /**
     * A function getter because the property itself is private.
     */
    fun getRequestId(): String = requestId

    // "lat,lon", as LocationRepository.isUserInsideGeoFence reads it back
    fun toCommaString(): String = "$latitude,$longitude"
}
