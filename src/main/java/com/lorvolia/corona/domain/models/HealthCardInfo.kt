/*
 * Holds one health card passed between screens as a Parcelable. writeToParcel writes all ten
 * fields as nullable strings in declaration order. CREATOR reads them back one by one into the
 * constructor's positions, turning a missing name or gender into "".
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The "dataObject" of one health card from GET users/healthCard. Dates are ISO-8601 UTC strings;
 * colorCode is a hex colour without "#". Parcel order below must match the reads in CREATOR.
 */
data class HealthCardInfo(
    var name: String = "",
    var gender: String = "",
    var birthDate: String? = null,
    var emiratesID: String? = null,
    var passportNumber: String? = null,
    var testResult: String? = null,
    var testResultDate: String? = null,
    var labEpisodeNumber: String? = null,
    var immigrationClearanceTime: String? = null,
    var colorCode: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Ten writes. createFromParcel must make exactly ten reads, or later fields shift.
        listOf(name, gender, birthDate, emiratesID, passportNumber, testResult, testResultDate, labEpisodeNumber,
            immigrationClearanceTime, colorCode).forEach { parcel.writeString(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HealthCardInfo> {
        override fun createFromParcel(parcel: Parcel): HealthCardInfo {
            // Only name and gender are coerced to "". The other eight keep null.
            return HealthCardInfo(
                parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Gives an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<HealthCardInfo?> {
            return arrayOfNulls(size)
        }
    }
}
