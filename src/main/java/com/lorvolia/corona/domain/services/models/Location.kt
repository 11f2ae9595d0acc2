/*
 * Holds a location as a type tag plus a list of coordinates and exposes the first two coordinates
 * as a map LatLng. It is Parcelable: writeToParcel writes the tag, then the count, then each
 * double, and CREATOR reads them back in exactly that order.
 */
package com.lorvolia.corona.domain.services.models

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

class Location(
    var type: String = "Point",
    var coordinates: ArrayList<Double> = ArrayList()
) : Parcelable {

    /**
     * An empty list yields LatLng(0.0, 0.0); otherwise index 0 is passed as latitude and index 1
     * as longitude.
     */
    fun getPosition() =
        if (coordinates.isNotEmpty()) LatLng(coordinates[0], coordinates[1]) else LatLng(0.0, 0.0)

    val position: LatLng
        /**
         * The JvmName keeps this getter from clashing on the JVM with the explicit getPosition()
         * method, since both would otherwise compile to the same signature.
         */
        @JvmName("positionValue") get() = getPosition()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        // Coordinates are written as a size followed by each value
        parcel.writeInt(coordinates.size)
        for (coordinate in coordinates) {
            parcel.writeDouble(coordinate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            val type = parcel.readString()!!
            // The reads must mirror writeToParcel exactly, or every later value is read from the
            // wrong offset.
            var size = parcel.readInt()
            val coordinates = ArrayList<Double>(size)
            while (size != 0) {
                coordinates.add(parcel.readDouble())
                size--
            }
            return Location(type, coordinates)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }
}
