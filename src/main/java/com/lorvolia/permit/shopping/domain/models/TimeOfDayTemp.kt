package com.lorvolia.permit.shopping.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The part of the day a time slot belongs to ("Morning", "Evening"), as the server nests it under
 * a slot's "timeslotId". TimeSlot writes it inline and reads it back through CREATOR.
 */
data class TimeOfDayTemp(
    val title: String
) : Parcelable {
    /**
     * Throws when the parcel holds null at this position, so title always comes back non-null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The whole parcel form is this one string; TimeSlot reads it inline through CREATOR, so
        // adding fields here changes TimeSlot's layout too.
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeOfDayTemp> {
        override fun createFromParcel(parcel: Parcel): TimeOfDayTemp {
            return TimeOfDayTemp(parcel)
        }

        override fun newArray(size: Int): Array<TimeOfDayTemp?> {
            return arrayOfNulls(size)
        }
    }
}
