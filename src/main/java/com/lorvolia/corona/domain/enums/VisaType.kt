/*
 * Defines visa categories whose toString gives lower-case or spaced text, while parcelling uses
 * the constant name instead. writeToParcel writes name and CREATOR resolves it with valueOf, so a
 * round trip depends on the constant names, not on the toString text.
 */
package com.lorvolia.corona.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class VisaType : Parcelable {
    CITIZEN {
        override fun toString(): String {
            return "citizen"
        }
    },
    RESIDENT {
        override fun toString(): String {
            return "resident"
        }
    },
    VISITOR {
        override fun toString(): String {
            return "visitor"
        }
    },
    GCC_CITIZEN {
        override fun toString(): String {
            return "GCC Citizen"
        }
    },;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VisaType> {
        override fun createFromParcel(parcel: Parcel): VisaType {
            // valueOf accepts only the constant name, e.g. "GCC_CITIZEN", never the toString text
            // "GCC Citizen"; an unknown name throws.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<VisaType?> {
            return arrayOfNulls(size)
        }
    }
}
