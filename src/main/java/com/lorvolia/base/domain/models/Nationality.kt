/*
 * Holds a nationality record that Gson reads from JSON, with the id taken from the "_id" key, and
 * lets it travel between Android components as a Parcelable. The parcel constructor must read the
 * four strings in the same order that writeToParcel writes them.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Nationality(
    @SerializedName("_id")
    val id: String = "",
    val countryId: String = "",
    val countryName: String = "",
    val countryCode: String = ""
) : Parcelable {

    /**
     * Every read is asserted non-null, so a null string in any slot throws a NullPointerException
     * instead of producing an empty field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(countryId)
        parcel.writeString(countryName)
        parcel.writeString(countryCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Nationality> {
        override fun createFromParcel(parcel: Parcel): Nationality {
            return Nationality(parcel)
        }

        override fun newArray(size: Int): Array<Nationality?> {
            return arrayOfNulls(size)
        }
    }
}
