/*
 * Pairs a priority label with a count and sends it through a Parcel. The write order, string then
 * int, must match the read order in Creator.createFromParcel.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class StatsPriority(val priority: String, val count: Int) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(priority)
        out.writeInt(count)
    }

    class Creator : Parcelable.Creator<StatsPriority> {
        override fun createFromParcel(`in`: Parcel): StatsPriority {
            // The string is asserted non-null, so a parcel that holds a null priority throws here.
            return StatsPriority(`in`.readString()!!, `in`.readInt())
        }

        override fun newArray(size: Int): Array<StatsPriority?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StatsPriority> = Creator()
    }
}
