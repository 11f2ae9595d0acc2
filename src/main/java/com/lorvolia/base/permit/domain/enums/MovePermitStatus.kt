/*
 * Enum of move permit states APPROVED, PENDING and REJECTED, parceled as its constant name and
 * restored with valueOf.
 */
package com.lorvolia.base.permit.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class MovePermitStatus : Parcelable {

    APPROVED,
    PENDING,
    REJECTED,
    ;

    // creator
    companion object {
        // creator for parcel
        @JvmField val CREATOR: Parcelable.Creator<MovePermitStatus> =
            object : Parcelable.Creator<MovePermitStatus> {
                override fun createFromParcel(`in`: Parcel): MovePermitStatus? {
                    // Throws if the string is null or names no constant; ShoppingPermitStatus uses
                    // ACCEPTED rather than APPROVED, so the two enums do not share names.
                    return valueOf(`in`.readString()!!)
                }

                override fun newArray(size: Int): Array<MovePermitStatus?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

}
