/*
 * Carries a contact address of two phone numbers, street text, flat number and emirate, and
 * parcels it as five strings in declaration order. CREATOR reads them positionally in the same
 * order, so reordering the properties or the writes without the other silently swaps values.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class Address(
    var contactNumber: String = "",
    var secondContactNumber: String = "",
    var address: String = "",
    var flatNumber: String = "",
    var emirateOfResidence: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contactNumber)
        parcel.writeString(secondContactNumber)
        parcel.writeString(address)
        parcel.writeString(flatNumber)
        parcel.writeString(emirateOfResidence)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            // Each read is forced non-null; a null string in the parcel throws here.
            return Address(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }
    }
}
