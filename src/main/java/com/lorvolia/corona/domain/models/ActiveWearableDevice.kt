/*
 * Describes a registered wearable device: identifiers, app and OS versions, language, token and a
 * creation time kept both as text and as a Date. The class parcels its ten strings in declaration
 * order, followed by the Date as a Serializable. CREATOR reads them back with named arguments in
 * that same order.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * All fields are read-only except createdAtDate, whose default is the construction time, so a
 * record built without it carries the current time rather than a value taken from createdAt.
 */
class ActiveWearableDevice(
    val _id: String = "",
    val deviceModel: String = "",
    val deviceID: String = "",
    val environment: String = "1",
    val appVersion: String = "",
    val os: String = "",
    val osVersion: String = "",
    val lang: String = "",
    val token: String = "",
    val createdAt: String = "",
    var createdAtDate: Date = Date(),
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(deviceModel)
        parcel.writeString(deviceID)
        parcel.writeString(environment)
        parcel.writeString(appVersion)
        parcel.writeString(os)
        parcel.writeString(osVersion)
        parcel.writeString(lang)
        parcel.writeString(token)
        parcel.writeString(createdAt)
        // The Date goes through Java serialization as the last value, so the reader must call
        // readSerializable at this same final position.
        parcel.writeSerializable(createdAtDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ActiveWearableDevice> {
        override fun createFromParcel(parcel: Parcel): ActiveWearableDevice {
            // Named arguments show the mapping, but Kotlin still evaluates them in the written
            // order, which must match writeToParcel; the cast to Date throws if the serialized
            // value is null or of another type.
            return ActiveWearableDevice(
                _id = parcel.readString()!!,
                deviceModel = parcel.readString()!!,
                deviceID = parcel.readString()!!,
                environment = parcel.readString()!!,
                appVersion = parcel.readString()!!,
                os = parcel.readString()!!,
                osVersion = parcel.readString()!!,
                lang = parcel.readString()!!,
                token = parcel.readString()!!,
                createdAt = parcel.readString()!!,
                createdAtDate = parcel.readSerializable() as Date
            )
        }

        override fun newArray(size: Int): Array<ActiveWearableDevice?> {
            return arrayOfNulls(size)
        }
    }
}
