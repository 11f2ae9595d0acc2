/*
 * Holds six descriptive strings about the device and app, each defaulting to "", and makes them
 * Parcelable. writeToParcel writes the six strings in declaration order. The parcel constructor
 * reads them back in that same order through CREATOR.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class Device(
    var osVersion: String = "",
    var deviceID: String = "",
    var appVersion: String = "",
    var deviceModel: String = "",
    var lang: String = "",
    var os: String = ""
) : Parcelable {
    /**
     * Each string is read in the order it was written. Because the properties are non-null, a
     * parcel written by writeToParcel holds no null here.
     */
    constructor(parcel: Parcel) : this(
        osVersion = parcel.readString()!!,
        deviceID = parcel.readString()!!,
        appVersion = parcel.readString()!!,
        deviceModel = parcel.readString()!!,
        lang = parcel.readString()!!,
        os = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(osVersion)
        parcel.writeString(deviceID)
        parcel.writeString(appVersion)
        parcel.writeString(deviceModel)
        parcel.writeString(lang)
        parcel.writeString(os)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}
