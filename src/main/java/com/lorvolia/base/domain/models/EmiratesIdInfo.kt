/*
 * Holds an ID card record, mapped by Gson from keys such as _id and emiratesID and carrying image
 * URLs for both sides, and carries it through a Parcel. Every field is nullable, and the creator
 * passes its reads by position, so they must follow writeToParcel's order.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class EmiratesIdInfo(
    @SerializedName("_id")
    var recordId: String? = "",
    @SerializedName("emiratesID")
    var number: String? = "",
    var expiryDate: String? = "",
    var birthDate: String? = "",
    @SerializedName("frontImage")
    var frontImgUrl: String? = "",
    @SerializedName("backImage")
    var backImgUrl: String? = ""
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<EmiratesIdInfo> {
        override fun createFromParcel(parcel: Parcel): EmiratesIdInfo {
            // The arguments are positional: the first read fills recordId and the sixth fills
            // backImgUrl, and a string written as null comes back as null.
            return EmiratesIdInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<EmiratesIdInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordId)
        parcel.writeString(number)
        parcel.writeString(expiryDate)
        parcel.writeString(birthDate)
        parcel.writeString(frontImgUrl)
        parcel.writeString(backImgUrl)
    }
}
