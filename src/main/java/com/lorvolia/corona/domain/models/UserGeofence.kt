/*
 * Geofence data: two coordinate lists, empty by default, plus a required radius.
 */
package com.lorvolia.corona.domain.models

class UserGeofence(
    val geoFencing: ArrayList<Double> = arrayListOf(),
    val radius:Int,
    val centroid: ArrayList<Double> = arrayListOf()
)
