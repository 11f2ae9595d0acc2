/*
 * Holds a list of family members with a status flag, parcelled as the list size, then the members
 * in sequence, then the flag as an int.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable

data class FamilyMemberResponse(
    val data: List<FamilyMember>,
    val status: Boolean
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<FamilyMemberResponse> {
        override fun createFromParcel(parcel: Parcel): FamilyMemberResponse {
            // Size-prefixed list, items written back to back without null markers
            var count = parcel.readInt()
            // An empty list writes a count of 0, so no member is read and the status int comes
            // next.
            val list = ArrayList<FamilyMember>(count)
            while (count != 0) {
                list.add(FamilyMember.createFromParcel(parcel))
                count--
            }
            // Status comes back true for any nonzero int; writeToParcel only writes 1 or 0.
            return FamilyMemberResponse(
                list,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FamilyMemberResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(data.size)
        for (member in data) {
            member.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (status) 1 else 0)
    }
}
