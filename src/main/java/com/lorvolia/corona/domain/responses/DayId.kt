/*
 * Holds a day string that can be passed in a Parcel, stored as a single string.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable

data class DayId(val day: String = "") : Parcelable {
    companion object CREATOR : Parcelable.Creator<DayId> {
        override fun createFromParcel(parcel: Parcel): DayId {
            // The non-null assert matches writeToParcel, which always writes the non-null day.
            return DayId(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DayId?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day)
    }
}
