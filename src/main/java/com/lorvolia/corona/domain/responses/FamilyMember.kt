/*
 * One family member record, parcelled as six strings in declared field order; the shorter
 * constructor used by the form leaves the timestamps and userId empty.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcel
import android.os.Parcelable

data class FamilyMember(
    val createdAt: String = "",
    val name: String = "",
    val phone: String = "",
    val relation: String = "",
    val updatedAt: String = "",
    val userId: String = ""
) : Parcelable {
    // The add-member form's names for name and relation
    constructor(fullName: String, phone: String, relatedTo: String) : this(name = fullName, phone = phone, relation = relatedTo)

    companion object CREATOR : Parcelable.Creator<FamilyMember> {
        override fun createFromParcel(parcel: Parcel): FamilyMember {
            // Arguments are read by position in writeToParcel's order: createdAt, name, phone,
            // relation, updatedAt, userId. Reordering either side silently swaps fields, and a
            // null written string would throw on the assert.
            return FamilyMember(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FamilyMember?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every field is non-null, so each readString on the reading side returns a value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdAt)
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeString(relation)
        parcel.writeString(updatedAt)
        parcel.writeString(userId)
    }
}
