/*
 * Describes a plate source with an id, an external id and a title, and can be passed through a
 * Parcel. Its three strings are written and read in the same order. Printing or listing it shows
 * only the title.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcel
import android.os.Parcelable

data class PlateSource(
    val _id: String,
    val externalId: String,
    val title: String
): Parcelable {
    /**
     * Overrides the data-class default, so string conversion yields just the title.
     */
    override fun toString(): String {
        return title
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(externalId)
        parcel.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<PlateSource> {
        override fun createFromParcel(parcel: Parcel): PlateSource {
            // Kotlin evaluates arguments left to right, so the reads match the write order of _id,
            // externalId, then title.
            return PlateSource(parcel.readString()!!,parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<PlateSource?> {
            return arrayOfNulls(size)
        }
    }
}
