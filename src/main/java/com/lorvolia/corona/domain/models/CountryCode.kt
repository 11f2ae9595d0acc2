/*
 * Pairs a two-letter and a three-letter country code. It is parceled as those two strings in that
 * order and read back in the same order.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

data class CountryCode(
    val iso2: String,
    val iso3: String
) : Parcelable {
    /**
     * Reads iso2 first and then iso3, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        iso2 = parcel.readString()!!,
        iso3 = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iso2)
        parcel.writeString(iso3)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountryCode> {
        override fun createFromParcel(parcel: Parcel): CountryCode {
            return CountryCode(parcel)
        }

        override fun newArray(size: Int): Array<CountryCode?> {
            return arrayOfNulls(size)
        }
    }
}
