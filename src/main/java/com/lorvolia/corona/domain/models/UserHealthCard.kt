/*
 * Wraps a HealthCardInfo together with a QR string and makes the pair Parcelable by handing the
 * info part to HealthCardInfo's own parcel code.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class UserHealthCard(
    var dataObject: HealthCardInfo,
    var qr: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<UserHealthCard> {
        override fun createFromParcel(parcel: Parcel): UserHealthCard {
            // Reads the info first and then the QR string, in the same order writeToParcel uses; a
            // null string here throws.
            return UserHealthCard(
                HealthCardInfo.createFromParcel(parcel),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<UserHealthCard?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        dataObject.writeToParcel(parcel, 0)
        parcel.writeString(qr)
    }
}
