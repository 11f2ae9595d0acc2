/*
 * Wraps one day string and lets Android pass it between components as a Parcelable, writing and
 * reading just that single string.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Id(
    @SerializedName("day")
    val day: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Id> {
        override fun createFromParcel(parcel: Parcel): Id {
            // Reads back the one string that writeToParcel wrote; a null read throws here because
            // of the !! assertion.
            return Id(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Id?> {
            return arrayOfNulls(size)
        }
    }
}
