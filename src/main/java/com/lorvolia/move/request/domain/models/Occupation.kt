/*
 * Models a selectable occupation that can travel as a Parcelable, writing six fields in a fixed
 * order and reading them back in that order through CREATOR.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Occupation(
    val _id: String,
    @SerializedName("eId")
    val externalId: String,
    val title: String,
    val deprecated: Boolean,
    val permissionRequired: Boolean,
    var isSelected: Boolean = false
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Occupation> {
        override fun createFromParcel(parcel: Parcel): Occupation {
            // Reads in the same order writeToParcel writes; the !! throws if a string comes back
            // null, and any nonzero Int reads as true.
            return Occupation(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Occupation?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Booleans are stored as 1 or 0, e.g. deprecated=true, permissionRequired=false writes 1 then
     * 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(externalId)
        parcel.writeString(title)
        parcel.writeInt(if (deprecated) 1 else 0)
        parcel.writeInt(if (permissionRequired) 1 else 0)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns only the title, while equality still compares every field, including isSelected.
     */
    override fun toString(): String {
        return title
    }
}
