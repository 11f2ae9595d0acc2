/*
 * Holds two lists of daily stats and passes them between Android components as a Parcelable. Each
 * list is written as a count followed by its items. createFromParcel must read them in exactly
 * that order, the uaeStats block first and then the totalUaeStats block, because a Parcel has no
 * field names.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UAEStatsResponse(
    @SerializedName("uaeStats")
    val uaeStats: List<UaeStat>,
    @SerializedName("totalUaeStats")
    val totalUaeStats: List<UaeStat>
) : Parcelable {

    /**
     * Writes each item with UaeStat's own writeToParcel, so UaeStat owns the item layout, and that
     * layout must match UaeStat.createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(uaeStats.size)
        uaeStats.forEach {
            it.writeToParcel(parcel,0)
        }

        parcel.writeInt(totalUaeStats.size)
        totalUaeStats.forEach {
            it.writeToParcel(parcel,0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UAEStatsResponse> {
        override fun createFromParcel(parcel: Parcel): UAEStatsResponse {
            val uaeStatCount = parcel.readInt()
            val uaeStatList = ArrayList< UaeStat>(uaeStatCount)
            // The range 1..count runs count times and not at all when count is 0; for example, a
            // count of 3 reads three items.
            for (i in 1..uaeStatCount){
                uaeStatList.add(UaeStat.createFromParcel(parcel))
            }

            val totalUaeStatCount = parcel.readInt()
            val totalUaeStatList = ArrayList< UaeStat>(totalUaeStatCount)
            for (i in 1..totalUaeStatCount){
                totalUaeStatList.add(UaeStat.createFromParcel(parcel))
            }
            return UAEStatsResponse(uaeStatList,totalUaeStatList)
        }

        override fun newArray(size: Int): Array<UAEStatsResponse?> {
            return arrayOfNulls(size)
        }
    }

}
