/*
 * Holds one call participant's id, name and role and makes it Parcelable so CallSession can nest
 * two of them. The three strings are read back in the order writeToParcel writes them, and
 * CallSession depends on that fixed layout.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

class CallerInfo(
    var userId: String = "",
    var userName: String,
    var role: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CallerInfo> {
        override fun createFromParcel(parcel: Parcel): CallerInfo {
            return CallerInfo(
                userId = parcel.readString()!!,
                userName = parcel.readString()!!,
                role = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CallerInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(userName)
        parcel.writeString(role)
    }
}
