/*
 * Holds an entry permit record, mapped by Gson from keys such as _id and enteryPermitNo and
 * carrying front and back image URLs, and passes it through a Parcel. The creator reads five
 * strings by position, in the order writeToParcel writes them.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class EntryPermitInfo(
    @SerializedName("_id")
    var recordId: String = "",
    @SerializedName("enteryPermitNo")
    var entryPermitNo: String? = "",
    var expiryDate: String? = "",
    @SerializedName("frontImage")
    var frontImgUrl: String? = "",
    @SerializedName("backImage")
    var backImgUrl: String? = ""
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<EntryPermitInfo> {
        override fun createFromParcel(parcel: Parcel): EntryPermitInfo {
            // recordId is the only non-null property, so its read is asserted with !!, while the
            // other four reads may return null.
            return EntryPermitInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<EntryPermitInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordId)
        parcel.writeString(entryPermitNo)
        parcel.writeString(expiryDate)
        parcel.writeString(frontImgUrl)
        parcel.writeString(backImgUrl)
    }
}
