/*
 * Holds one card's display data as Android resource ids plus an optional media URL, and implements
 * Parcelable by hand so cards can be written to and read from a Parcel.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.corona.R

class InformationCard(
    val icon: Int,
    val title: Int,
    val description: Int,
    val iconBackgroundTint: Int = R.color.info_card1,
    val banner: Int = -1,
    var mediaUrl: String? = null
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(icon)
        parcel.writeInt(title)
        parcel.writeInt(description)
        parcel.writeInt(iconBackgroundTint)
        parcel.writeInt(banner)
        parcel.writeString(mediaUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field Android's Parcelable machinery
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<InformationCard> {
        override fun createFromParcel(parcel: Parcel): InformationCard {
            return InformationCard(parcel)
        }

        override fun newArray(size: Int): Array<InformationCard?> {
            return arrayOfNulls(size)
        }
    }
}
