/*
 * Carries one permit record between Android components by flattening it into a Parcel and
 * rebuilding it from one. writeToParcel writes the fields in a fixed order, and createFromParcel
 * reads them back in exactly that order, because a Parcel has no field names. Adding, removing or
 * reordering a field means changing both methods together. The two coordinate lists get a presence
 * flag and a length before their values, so a null list survives the round trip.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcel
import android.os.Parcelable

class Permit(
    val userId: String = "",
    val transportationId: String = "",
    val vehicleId: String?,
    val moveReasonId: String = "",
    val userName: String = "",
    val status: String = "",
    val adminComments: String = "",
    val userComments: String = "",
    val origin: String = "",
    val originCoords: ArrayList<Double>?,
    val destination: String = "",
    val destinationCoords: ArrayList<Double>?,
    val date: String = "",
    val fromTime: String = "",
    val toTime: String = "",
    val plateSource: String = "",
    val plateNumber: String = "",
    val plateCode: String = "",
    val originAddress: String = "",
    val destinationAddress: String = "",
    val transportation: String = "",
): Parcelable {

    /**
     * Returns 0 because the parcel holds only strings, ints and doubles and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(transportationId)
        // vehicleId is the only nullable string, so it is the only one read back without a
        // non-null assertion.
        parcel.writeString(vehicleId)
        parcel.writeString(moveReasonId)
        parcel.writeString(userName)
        parcel.writeString(status)
        parcel.writeString(adminComments)
        parcel.writeString(userComments)
        parcel.writeString(origin)
        // A 0 flag marks a null list. A 1 flag is followed by the size and then each value, so
        // [25.2, 55.3] is written as 1, 2, 25.2, 55.3.
        if (originCoords == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(originCoords.size)
            originCoords.forEach { coord -> parcel.writeDouble(coord) }
        }

        // The destination string must sit between the two coordinate blocks, because
        // createFromParcel reads it at this same point.
        parcel.writeString(destination)
        if (destinationCoords == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(destinationCoords.size)
            destinationCoords.forEach { coord -> parcel.writeDouble(coord) }
        }

        parcel.writeString(date)
        parcel.writeString(fromTime)
        parcel.writeString(toTime)
        parcel.writeString(plateSource)
        parcel.writeString(plateNumber)
        parcel.writeString(plateCode)
        parcel.writeString(originAddress)
        parcel.writeString(destinationAddress)
        parcel.writeString(transportation)

    }

    companion object CREATOR : Parcelable.Creator<Permit> {
        override fun createFromParcel(parcel: Parcel): Permit {
            val userId = parcel.readString()
            val transportationId = parcel.readString()
            val vehicleId = parcel.readString()
            val moveReasonId = parcel.readString()
            val userName = parcel.readString()
            val status = parcel.readString()
            val adminComments = parcel.readString()
            val userComments = parcel.readString()
            val origin = parcel.readString()
            var originCoords: ArrayList<Double>? = null
            // This reads the flag written by writeToParcel. A 0 leaves originCoords null, and
            // anything else means a size and that many doubles follow.
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                originCoords = ArrayList()
                for (i in 0 until size) {
                    originCoords.add(parcel.readDouble())
                }
            }
            val destination = parcel.readString()
            var destinationCoords: ArrayList<Double>? = null
            // Same layout as the origin block. An empty list is written as flag 1 and size 0, and
            // it comes back as an empty list rather than null.
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                destinationCoords = ArrayList()
                for (i in 0 until size) {
                    destinationCoords.add(parcel.readDouble())
                }
            }
            val date = parcel.readString()
            val fromTime = parcel.readString()
            val toTime = parcel.readString()
            val plateSource = parcel.readString()
            val plateNumber = parcel.readString()
            val plateCode = parcel.readString()
            val originAddress = parcel.readString()
            val destinationAddress = parcel.readString()
            val transportation = parcel.readString()
            // The arguments are positional and must follow the constructor order exactly. Each !!
            // throws a NullPointerException if the parcel held null at that position.
            return Permit(userId!!,transportationId!!,vehicleId,moveReasonId!!,userName!!,status!!,adminComments!!,userComments!!,origin!!,originCoords,destination!!,destinationCoords,date!!,fromTime!!,toTime!!,plateSource!!,plateNumber!!,plateCode!!,originAddress!!,destinationAddress!!,transportation!!)
        }

        /**
         * Parcelable.Creator requires this to allocate the typed array used when unmarshalling
         * arrays of Permit.
         */
        override fun newArray(size: Int): Array<Permit?> {
            return arrayOfNulls(size)
        }
    }

}
