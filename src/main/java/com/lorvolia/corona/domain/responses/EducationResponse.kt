/*
 * Holds a list of Education entries with a total and flattens both into a Parcel: first the list
 * size, then each item through Education's own writer, then the total. createFromParcel must read
 * them back in that same order.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.corona.domain.models.Education
import com.google.gson.annotations.SerializedName

data class EducationResponse(
    @SerializedName("education")
    val education: List<Education>,
    @SerializedName("total")
    val total: Int) : Parcelable {
    companion object CREATOR : Parcelable.Creator<EducationResponse> {
        override fun createFromParcel(parcel: Parcel): EducationResponse {
            // Size-prefixed list, items written back to back without null markers
            var count = parcel.readInt()
            // A negative count makes this constructor throw before any item is read.
            val list = ArrayList<Education>(count)
            while (count != 0) {
                list.add(Education.createFromParcel(parcel))
                count--
            }
            // The total comes after the last item; with a count of 2, two Education records are
            // read before this int.
            return EducationResponse(
                    list,
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<EducationResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(education.size)
        for (item in education) {
            item.writeToParcel(parcel, 0)
        }
        parcel.writeInt(total)
    }
}
