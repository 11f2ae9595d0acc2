/*
 * Holds sign-up form data as mutable strings plus a Device, and carries it across Android Parcel
 * boundaries. writeToParcel writes the fourteen strings in declaration order, then lets Device
 * write itself. CREATOR reads them back in that same order into the positional constructor, so the
 * two sequences must stay aligned field for field.
 */
package com.lorvolia.corona.data.requests

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.corona.domain.models.Device

class SignUpRequest(
    var fullName: String = "",
    var gender: String = "",
    var birthDate: String = "",
    var emiratesID: String = "",
    var passportNumber: String = "",
    var phone: String = "",
    var email: String = "",
    var userVisaType: String = "",
    var countryId: String = "",
    var countryName: String = "",
    var language: String = "",
    var os: String = "",
    var clientIP: String = "",
    var signature: String = "",
    var device: Device = Device()

): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullName)
        parcel.writeString(gender)
        parcel.writeString(birthDate)
        parcel.writeString(emiratesID)
        parcel.writeString(passportNumber)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(userVisaType)
        parcel.writeString(countryId)
        parcel.writeString(countryName)
        parcel.writeString(language)
        parcel.writeString(os)
        parcel.writeString(clientIP)
        parcel.writeString(signature)
        // Device is written after all the strings, and createFromParcel reads it last; a new field
        // must go at the matching position in both methods.
        device.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SignUpRequest> {
        override fun createFromParcel(parcel: Parcel): SignUpRequest {
            // Arguments are positional, so the read order alone decides which value lands in which
            // property; each readString is forced non-null with !!, which throws if the parcel
            // holds a null string there.
            return SignUpRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                Device.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<SignUpRequest?> {
            return arrayOfNulls(size)
        }
    }
}
