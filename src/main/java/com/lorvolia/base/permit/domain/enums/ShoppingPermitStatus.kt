/*
 * Enum of shopping permit states ACCEPTED, PENDING and REJECTED, sent through a Parcel as its
 * constant name.
 */
package com.lorvolia.base.permit.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class ShoppingPermitStatus : Parcelable {

    ACCEPTED,
    PENDING,
    REJECTED,
    ;

    // creator
    companion object {
        // creator for parcel
        @JvmField val CREATOR: Parcelable.Creator<ShoppingPermitStatus> =
            object : Parcelable.Creator<ShoppingPermitStatus> {
                override fun createFromParcel(`in`: Parcel): ShoppingPermitStatus? {
                    // valueOf throws for a null or unknown name, so the writer and the reader must
                    // share the same constant names.
                    return valueOf(`in`.readString()!!)
                }

                override fun newArray(size: Int): Array<ShoppingPermitStatus?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Returns 0 because the parcel holds only a string and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

}
