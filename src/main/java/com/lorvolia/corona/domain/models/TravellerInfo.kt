/*
 * Carries a traveller's identity fields, address and id, and moves them across an Android Parcel.
 * writeToParcel writes nine strings, with the Address's own parcel form between passportNumber and
 * gender, and Creator reads them back in the same order. Gson maps the id field to the JSON key
 * _id.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TravellerInfo(
    var firstName: String = "",
    var lastName: String = "",
    var birthDate: String = "",
    var emiratesID: String = "",
    var passportNumber: String = "",
    val address: Address = Address(),
    val gender: String = "",
    val DOB: String = "",
    @SerializedName("_id")
    var id: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(birthDate)
        parcel.writeString(emiratesID)
        parcel.writeString(passportNumber)
        // Address writes itself inline with no presence flag, so Address.CREATOR must consume
        // exactly what this call writes, or every later string shifts.
        address.writeToParcel(parcel, 0)
        parcel.writeString(gender)
        parcel.writeString(DOB)
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TravellerInfo> {
        override fun createFromParcel(parcel: Parcel): TravellerInfo {
            // The arguments are positional, so their order must follow both the constructor and
            // writeToParcel.
            return TravellerInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                (Address.CREATOR.createFromParcel(parcel)),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<TravellerInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TravellerInfo> = Creator()
    }
}
