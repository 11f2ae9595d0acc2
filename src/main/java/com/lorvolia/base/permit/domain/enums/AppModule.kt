/*
 * Enum of app modules that crosses Parcel boundaries by writing its constant name and restoring it
 * with valueOf.
 */
package com.lorvolia.base.permit.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class AppModule() : Parcelable {

    MOVE,
    SHOPPING,
    ;

    // creator
    companion object {
        // creator for parcel
        @JvmField val CREATOR: Parcelable.Creator<AppModule> =
            object : Parcelable.Creator<AppModule> {
                override fun createFromParcel(`in`: Parcel): AppModule? {
                    // A null string fails the !! check and a name matching no constant makes
                    // valueOf throw, so renaming a constant breaks already-written parcels.
                    return valueOf(`in`.readString()!!)
                }

                override fun newArray(size: Int): Array<AppModule?> {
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
