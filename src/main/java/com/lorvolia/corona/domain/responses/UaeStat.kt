/*
 * Holds one day's case, vaccination and total figures, keyed by a DayId read from "_id". It
 * parcels them as a fixed sequence: the DayId first, then five Longs, then one Int.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UaeStat(
    @SerializedName("_id")
    val id: DayId = DayId(),
    val deceased: Long = 0,
    val infected: Long = 0,
    val quarantine: Long = 0,
    val recovered: Long = 0,
    val vaccinated: Long = 0,
    val total: Int = 0
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        id.writeToParcel(parcel, 0)
        parcel.writeLong(deceased)
        parcel.writeLong(infected)
        parcel.writeLong(quarantine)
        parcel.writeLong(recovered)
        parcel.writeLong(vaccinated)
        parcel.writeInt(total)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UaeStat> {
        /**
         * Reads in the same order that writeToParcel writes: the DayId first, then deceased,
         * infected, quarantine, recovered and vaccinated as Longs, then total as an Int. Changing
         * the order on either side shifts every later value.
         */
        override fun createFromParcel(parcel: Parcel): UaeStat {
            return UaeStat(
                DayId.CREATOR.createFromParcel(parcel),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt())
        }

        override fun newArray(size: Int): Array<UaeStat?> {
            return arrayOfNulls(size)
        }
    }
}
