/*
 * Describes a transportation type that can be passed through a Parcel, carrying two ids, a
 * deprecated flag and a title. writeToParcel and createFromParcel must keep the same field order.
 * Parcel has no boolean write here, so the flag travels as an int. String conversion shows only
 * the title.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcel
import android.os.Parcelable

data class TransportationType(
    val _id: String,
    val externalId: String,
    val deprecated: Boolean,
    val title: String
): Parcelable {
    override fun toString(): String {
        return title
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(externalId)
        // true is written as 1 and false as 0. On read, any non-zero value becomes true.
        parcel.writeInt(if (deprecated) 1 else 0)
        parcel.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<TransportationType> {
        override fun createFromParcel(parcel: Parcel): TransportationType {
            // The reads run left to right and match the write order: _id, externalId, the
            // deprecated int, then title.
            return TransportationType(parcel.readString()!!,parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TransportationType?> {
            return arrayOfNulls(size)
        }
    }
}
