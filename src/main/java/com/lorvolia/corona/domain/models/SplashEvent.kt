/*
 * Holds one splash item decoded by Gson, with the JSON keys "_id", "url" and "backgroundImage"
 * mapped onto renamed fields, and passes it between Android components as a Parcelable.
 * writeToParcel and Creator.createFromParcel must keep the five strings in the same order.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SplashEvent(
    @field:SerializedName("_id") var id: String, var title: String,
    var detail: String,
    @field:SerializedName("url") var urlForMoreInfo: String,
    @field:SerializedName("backgroundImage") var imgUrl: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(detail)
        parcel.writeString(urlForMoreInfo)
        parcel.writeString(imgUrl)
    }

    class Creator : Parcelable.Creator<SplashEvent> {
        /**
         * Reads the strings back in the order writeToParcel wrote them, and asserts each one is
         * non-null, so a null that was written makes this throw.
         */
        override fun createFromParcel(`in`: Parcel): SplashEvent {
            return SplashEvent(
                `in`.readString()!!,
                `in`.readString()!!, `in`.readString()!!,
                `in`.readString()!!,
                `in`.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SplashEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Parcel looks up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SplashEvent> = Creator()
    }
}
