/*
 * A time slot record read by Gson, with JSON key timeslotId filling timeSlot, which Android can
 * flatten into a Parcel and rebuild field by field.
 */
package com.lorvolia.permit.shopping.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TimeSlot(
    val _id: String,
    val open: String,
    val close: String,
    val capacity: String?,
    @SerializedName("timeslotId")
    val timeSlot: TimeOfDayTemp,
    var isSelected: Boolean = false
) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them; the first three use !!, so a
     * null there throws, while capacity may stay null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        TimeOfDayTemp.CREATOR.createFromParcel(parcel),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(open)
        parcel.writeString(close)
        parcel.writeString(capacity)
        timeSlot.writeToParcel(parcel, 0)
        // Stored as 1 or 0, because the constructor turns any nonzero int back into true.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeSlot> {
        override fun createFromParcel(parcel: Parcel): TimeSlot {
            return TimeSlot(parcel)
        }

        override fun newArray(size: Int): Array<TimeSlot?> {
            return arrayOfNulls(size)
        }
    }
}
