/*
 * Holds a count for one country together with the country details and a list of StatsPriority
 * items, and makes it Parcelable. The country may be null, so writeToParcel writes a flag before
 * it. The priority list is written as its size followed by each item. The parcel constructor reads
 * the parts back in the same order.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CountryStats(@field:SerializedName("_id") val id: String,
                        val count: Int,
                        @field:SerializedName("countryInfo") val country: Country?,
                        val priority: ArrayList<StatsPriority>) : Parcelable {
    /**
     * Read order must mirror writeToParcel: id, count, the country flag with the country, and then
     * the priority list.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readString()!!,
        count = parcel.readInt(),
        country = if (parcel.readInt() == 0) null else Country.CREATOR.createFromParcel(parcel),
        priority = arrayListOf<StatsPriority>().apply {
            // Reads as many StatsPriority items as the stored size. A size of 0 gives an empty
            // list, never null.
            repeat(parcel.readInt()) {
                add(StatsPriority.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(count)
        if (country != null) {
            parcel.writeInt(1)
            country.writeToParcel(parcel, 0)
        }
        else {
            parcel.writeInt(0)
        }
        // The size is written before the items so that the reader knows how many to read.
        parcel.writeInt(priority.size)
        priority.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountryStats> {
        override fun createFromParcel(parcel: Parcel): CountryStats {
            return CountryStats(parcel)
        }

        override fun newArray(size: Int): Array<CountryStats?> {
            return arrayOfNulls(size)
        }
    }
}
