/*
 * Carries a passport record (its id, number, expiry date and front and back image URLs) that Gson
 * maps from the "_id", "frontImage" and "backImage" keys, and passes it between Android components
 * as a Parcelable. Every field is nullable and mutable, so callers can fill it in after
 * construction.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PassportInfo(
    @SerializedName("_id") var recordId: String? = "",
    var passportNumber: String? = "",
    var expiryDate: String? = "",
    @SerializedName("frontImage") var frontImgUrl:String? = "",
    @SerializedName("backImage")var backImgUrl: String? = ""
) : Parcelable {
    /**
     * No read is asserted, so a null that writeToParcel wrote comes back as null. The five reads
     * must keep the field order of writeToParcel, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordId)
        parcel.writeString(passportNumber)
        parcel.writeString(expiryDate)
        parcel.writeString(frontImgUrl)
        parcel.writeString(backImgUrl)
    }

    companion object CREATOR : Parcelable.Creator<PassportInfo> {
        override fun createFromParcel(parcel: Parcel): PassportInfo {
            return PassportInfo(parcel)
        }

        override fun newArray(size: Int): Array<PassportInfo?> {
            return arrayOfNulls(size)
        }
    }
}
